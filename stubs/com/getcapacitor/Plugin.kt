/*
 * Stands in for Capacitor's Plugin (com.capacitorjs:core is not served here): the base class of a
 * plug-in, whose context the bridge sets when it loads the plug-in,
 * and whose handleOnDestroy it calls when its activity is destroyed.
 */
package com.getcapacitor

import android.content.Context

open class Plugin {
    lateinit var context: Context

    /** Called when the activity that loaded the plug-in is destroyed. */
    open fun handleOnDestroy() {}
}
