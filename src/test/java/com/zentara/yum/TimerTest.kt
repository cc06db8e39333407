package com.zentara.yum

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = startMainActivity()
    private val inNinetySeconds = System.currentTimeMillis() + 90_000

    init {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Each notification that is up: tag/id, title, text, countdown target or "paused", and the URL a tap opens. */
    private fun shade() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map {
        val n = it.notification
        val counting = if (n.extras.getBoolean("android.chronometerCountDown")) n.`when`.toString() else "paused"
        "${it.tag}/${it.id} ${n.extras.getString("android.title")} | ${n.extras.getCharSequence("android.text")} | " +
            "$counting | ${shadowOf(n.contentIntent).savedIntent.data}"
    }

    private fun start(id: String, url: String = "https://app.vendor.example/r/1") =
        activity.send("startTimerActivity", """{"id":"$id","name":"Soup","recipe":"Tomato","url":"$url","endsAt":$inNinetySeconds}""")

    @Test
    fun timersAreShownPausedAndEndedOneNotificationPerId() {
        assertEquals("""resolve {"shown":true}""", start("t1"))
        assertEquals(
            listOf("yum-timer/${"t1".hashCode()} Soup | Tomato | $inNinetySeconds | https://app.vendor.example/r/1"), shade()
        )
        start("t2")
        val paused = """{"id":"t1","paused":true,"left":125,"recipe":"Soup"}"""
        assertEquals("""resolve {"shown":true}""", activity.send("updateTimerActivity", paused))
        assertEquals("resolve {}", activity.send("endTimerActivity", """{"id":"t2"}"""))
        assertEquals(
            listOf("yum-timer/${"t1".hashCode()} Yum | Soup · Paused · 2:05 | paused | https://app.vendor.example/"), shade()
        )
    }

    @Test
    fun aMissingIdIsRejected() {
        for (method in listOf("startTimerActivity", "updateTimerActivity", "endTimerActivity")) {
            assertEquals("reject id is required", activity.send(method, """{"name":"Soup"}"""))
        }
    }

    @Test
    fun nothingIsShownForAnEndedTimerOrWithoutThePermission() {
        start("t1")
        val ended = """{"id":"t1","endsAt":${System.currentTimeMillis() - 1_000}}"""
        assertEquals("""resolve {"shown":false}""", activity.send("updateTimerActivity", ended))
        assertEquals(emptyList<String>(), shade())

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("""resolve {"shown":false}""", start("t2"))
        assertEquals(emptyList<String>(), shade())
    }

    @Test
    fun theCallerPausedLabelAndAUrlThatIsNotHttpsOpenTheStartPage() {
        start("t1", url = "http://app.vendor.example/r/1")
        activity.send("updateTimerActivity", """{"id":"t1","paused":true,"left":5,"labels":{"paused":"En pause"}}""")
        assertEquals(listOf("yum-timer/${"t1".hashCode()} Yum | En pause · 0:05 | paused | https://app.vendor.example/"), shade())
        start("t1", url = "http://app.vendor.example/r/1")
        assertEquals("https://app.vendor.example/", shade().single().substringAfterLast(" "))
    }
}
