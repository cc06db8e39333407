package com.zentara.yum

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** The app's launcher activity: the Capacitor bridge, with YumBridgePlugin registered before it starts. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(YumBridgePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
