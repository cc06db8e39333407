/* Stands in for Capacitor's CapacitorPlugin: the name under which the web layer finds a plug-in. */
package com.getcapacitor.annotation

@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
