/*
 * Stands in for Capacitor's BridgeActivity, the program that loads the plug-ins: when it is
 * created, the bridge makes one instance of each registered plug-in, with the activity as its
 * context, and finds it by its @CapacitorPlugin name when the web layer calls it.
 */
package com.getcapacitor

import android.app.Activity
import android.os.Bundle
import com.getcapacitor.annotation.CapacitorPlugin

open class BridgeActivity : Activity() {
    private val pluginClasses = mutableListOf<Class<out Plugin>>()
    private val plugins = mutableMapOf<String, Plugin>()

    fun registerPlugin(pluginClass: Class<out Plugin>) {
        pluginClasses.add(pluginClass)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (pluginClass in pluginClasses) {
            val plugin = pluginClass.getDeclaredConstructor().newInstance()
            plugin.context = this
            plugins[pluginClass.getAnnotation(CapacitorPlugin::class.java).name] = plugin
        }
    }

    override fun onDestroy() {
        plugins.values.forEach { it.handleOnDestroy() }
        super.onDestroy()
    }

    /** A web-layer call: done gets the resolved data, or null and the reject message. */
    fun call(pluginName: String, methodName: String, args: JSObject, done: (JSObject?, String?) -> Unit) {
        val plugin = plugins[pluginName]
        val method = plugin?.javaClass?.methods?.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        } ?: return done(null, "$pluginName.$methodName is not implemented")
        method.invoke(plugin, PluginCall(args, done))
    }
}
