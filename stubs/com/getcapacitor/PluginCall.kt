/*
 * Stands in for Capacitor's PluginCall: one call from the web layer, whose getters read its JSON
 * arguments (the given default, or null, when a key is absent) and whose resolve or reject hands
 * the outcome back to the caller.
 */
package com.getcapacitor

import org.json.JSONArray

class PluginCall(private val data: JSObject, private val done: (JSObject?, String?) -> Unit) {
    fun getString(name: String, defaultValue: String? = null): String? = data.opt(name) as? String ?: defaultValue

    fun getBoolean(name: String, defaultValue: Boolean?): Boolean? = data.opt(name) as? Boolean ?: defaultValue

    fun getInt(name: String, defaultValue: Int?): Int? = (data.opt(name) as? Number)?.toInt() ?: defaultValue

    fun getDouble(name: String): Double? = (data.opt(name) as? Number)?.toDouble()

    fun getObject(name: String): JSObject? = data.optJSONObject(name)?.let { JSObject(it.toString()) }

    fun getArray(name: String): JSONArray? = data.optJSONArray(name)

    fun resolve(result: JSObject = JSObject()) = done(result, null)

    fun reject(message: String) = done(null, message)
}
