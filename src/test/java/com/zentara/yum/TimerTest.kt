/*
 * Drives the timer notification calls through the bridge and reads back the active notifications.
 * Each instance grants the notification permission before its test runs. Each timer id maps to one
 * notification, tagged yum-timer with the id's hashCode as its number. So a start, an update and
 * an end for one id replace or remove that single entry.
 */
package com.zentara.yum

import android.Manifest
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
    /**
     * Fixed once per test instance, so the expected countdown target matches what start sent.
     */
    private val inNinetySeconds = System.currentTimeMillis() + 90_000

    init {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun start(id: String) = activity.send(
        "startTimerActivity",
        """{"id":"$id","name":"Soup","recipe":"Tomato","url":"https://app.vendor.example/r/1","endsAt":$inNinetySeconds}"""
    )

    @Test
    fun timersAreShownPausedAndEndedOneNotificationPerId() {
        assertEquals("""resolve {"shown":true}""", start("t1"))
        val running = "Soup | Tomato | counts down to $inNinetySeconds | opens https://app.vendor.example/r/1 in .MainActivity"
        assertEquals(listOf("yum-timer/${"t1".hashCode()}: $running"), notificationsShown())
        start("t2")
        // left is in seconds, so 125 shows as 2:05. With paused set there is no countdown, the
        // recipe value leads the text, and the title falls back to Yum.
        val paused = """{"id":"t1","paused":true,"left":125,"recipe":"Soup"}"""
        assertEquals("""resolve {"shown":true}""", activity.send("updateTimerActivity", paused))
        assertEquals("resolve {}", activity.send("endTimerActivity", """{"id":"t2"}"""))
        // The update carries no url, so a tap opens the start page instead of the recipe link
        // given at start.
        val shown = "Yum | Soup · Paused · 2:05 | no countdown | opens https://app.vendor.example/ in .MainActivity"
        assertEquals(listOf("yum-timer/${"t1".hashCode()}: $shown"), notificationsShown())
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
        // An endsAt one second in the past counts as ended: the update reports shown false and
        // t1's notification is removed.
        val ended = """{"id":"t1","endsAt":${System.currentTimeMillis() - 1_000}}"""
        assertEquals("""resolve {"shown":false}""", activity.send("updateTimerActivity", ended))
        assertEquals(emptyList<String>(), notificationsShown())

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("""resolve {"shown":false}""", start("t2"))
        assertEquals(emptyList<String>(), notificationsShown())
    }

    @Test
    fun thePausedLabelComesFromTheCallerAndAUrlThatIsNotHttpsOpensTheStartPage() {
        // The caller's labels.paused replaces the default word, 5 seconds shows as 0:05, and the
        // http URL is not used for the tap.
        val paused = """{"id":"t1","paused":true,"left":5,"url":"http://app.vendor.example/r/1","labels":{"paused":"En pause"}}"""
        activity.send("updateTimerActivity", paused)
        val shown = "Yum | En pause · 0:05 | no countdown | opens https://app.vendor.example/ in .MainActivity"
        assertEquals(listOf("yum-timer/${"t1".hashCode()}: $shown"), notificationsShown())
    }
}
