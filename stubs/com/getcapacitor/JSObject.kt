/*
 * Stands in for Capacitor's JSObject: a JSONObject whose put returns JSObject, for chaining, and
 * whose getString gives null for a missing key.
 */
package com.getcapacitor

import org.json.JSONObject

class JSObject(json: String = "{}") : JSONObject(json) {
    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }

    override fun getString(name: String): String? = opt(name) as? String
}
