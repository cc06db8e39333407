/*
 * Starts the activity as the app would and checks that getInfo, reached through the registered
 * plugin, resolves with exactly this capability report.
 */
package com.zentara.yum

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YumBridgePluginTest {
    @Test
    fun mainActivityStartsTheBridgeWithThePluginAndGetInfoReportsCapabilities() {
        assertEquals(
            """resolve {"platform":"android","widgets":true,"liveActivities":false,"ongoing":true,"push":false,"pushToken":"fcm"}""",
            startMainActivity().send("getInfo")
        )
    }
}
