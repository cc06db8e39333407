/* Stands in for Capacitor's PluginMethod: marks the methods that the web layer may call. */
package com.getcapacitor

@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
