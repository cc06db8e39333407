/*
 * Stands in for Capacitor's Plugin (com.capacitorjs:core is not served here): the base class of a
 * plug-in, whose context the bridge sets when it loads the plug-in.
 */
package com.getcapacitor

import android.content.Context

open class Plugin {
    lateinit var context: Context
}
