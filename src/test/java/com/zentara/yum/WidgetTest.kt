/*
 * Checks setWidgetData end to end. A local HTTPS server serves a temporary folder of pictures, and
 * one widget is placed before the activity starts. Each test reads back what the widget shows and
 * whether the picture file exists. The stored JSON and the picture are handled separately, so a
 * picture that fails still leaves the new title shown, with no picture. The server is stopped
 * after each test.
 */
package com.zentara.yum

import android.appwidget.AppWidgetManager
import com.getcapacitor.JSObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vendor.PictureServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(YumWidget::class.java, R.layout.yum_widget)
    private val pictures = Files.createTempDirectory("pictures").toFile()
    private val server = PictureServer(pictures)
    private val activity = startMainActivity()

    init {
        // Copies the sample picture from the working directory into the served folder; tests that
        // need other files add them there.
        File("example/pictures/soup.jpg").copyTo(File(pictures, "soup.jpg"))
    }

    @After
    fun stop() = server.close()

    private fun setWidgetData(title: String, image: String? = null): String =
        activity.send("setWidgetData", """{"json":"{\"title\":\"$title\"}"${image?.let { ",\"image\":\"$it\"" } ?: ""}}""")

    private fun url(name: String, host: String = "app.vendor.example") = "https://$host:${server.port}/$name"

    @Test
    fun setWidgetDataShowsTheTitleAndTheShrunkPicture() {
        // 320x240 is the size of the shrunk picture the widget shows.
        assertEquals("resolve {}", setWidgetData("Soup", url("soup.jpg")))
        assertEquals("Soup, picture 320x240", widgetText(widgetId))
    }

    @Test
    fun missingEmptyOrOverlongJsonIsRejected() {
        // No json, an empty string, and 20,001 characters (one past the limit) all get the same
        // rejection.
        for (args in listOf("{}", """{"json":""}""", """{"json":"${"x".repeat(20_001)}"}""")) {
            assertEquals("reject json is required (at most 20000 characters)", activity.send("setWidgetData", args))
        }
    }

    @Test
    fun jsonThatDoesNotParseShowsAnEmptyTitle() {
        assertEquals("resolve {}", activity.send("setWidgetData", """{"json":"[not json"}"""))
        assertEquals(", no picture", widgetText(widgetId))
    }

    @Test
    fun aPictureThatCannotBeHadLeavesNoneButTheJsonIsStored() {
        File(pictures, "notes.txt").writeText("not a picture")
        // A valid picture padded with 4,000,000 extra bytes, so that only its size sets it apart
        // from soup.jpg.
        File(pictures, "big.jpg").writeBytes(File(pictures, "soup.jpg").readBytes() + ByteArray(4_000_000))
        val bad = listOf(
            url("soup.jpg").replace("https:", "http:"), url("soup.jpg", host = "localhost"),
            url("missing.jpg"), url("notes.txt"), url("big.jpg")
        )
        for (image in bad) {
            // Each round first stores a good picture. The check that follows then shows a bad URL
            // removes it rather than leaving the old one in place.
            setWidgetData("Soup", url("soup.jpg"))
            assertEquals(image, "resolve {}", setWidgetData("Stew", image))
            assertEquals(image, "Stew, no picture", widgetText(widgetId))
            assertFalse(YumWidget.imageFile(app).exists())
        }
    }

    @Test
    fun theSameUrlIsNotFetchedAgainAndAnEmptyOneRemovesThePicture() {
        setWidgetData("Soup", url("soup.jpg"))
        // With the source deleted, the second call can only show a picture by reusing the stored
        // one for the same URL.
        File(pictures, "soup.jpg").delete()
        setWidgetData("Stew", url("soup.jpg"))
        assertEquals("Stew, picture 320x240", widgetText(widgetId))
        setWidgetData("Pie")
        assertEquals("Pie, no picture", widgetText(widgetId))
        assertFalse(YumWidget.imageFile(app).exists())
    }

    @Test
    fun theWidgetThreadEndsWhenTheActivityIsDestroyed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val worker = ArrayBlockingQueue<Thread>(1)
        // Captures the thread that runs the callback, taken to be the plugin's worker, then checks
        // that it ends within five seconds of the activity being destroyed.
        controller.get().call("YumBridge", "setWidgetData", JSObject("""{"json":"{}"}""")) { _, _ -> worker.add(Thread.currentThread()) }
        val thread = worker.poll(30, TimeUnit.SECONDS)!!
        controller.destroy()
        thread.join(5_000)
        assertFalse(thread.isAlive)
    }
}
