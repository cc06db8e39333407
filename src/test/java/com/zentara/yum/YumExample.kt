/*
 * The README's example, standing in for the app's web layer: under Robolectric it places one
 * YumWidget and grants notifications as a user would, starts MainActivity, sends each line of the
 * calls file (-Dcalls) to YumBridge through the bridge, waits for and prints each outcome, then
 * prints what the widget, the notification shade and the launcher show. -Dpictures names a folder
 * for the stand-in picture host to serve on -Dport (8443 if not given).
 */
package com.zentara.yum

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import com.getcapacitor.JSObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vendor.PictureServer
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends one call to YumBridge and waits for its outcome: "resolve {…}" or "reject <message>". */
fun MainActivity.send(method: String, args: String = "{}"): String {
    val outcome = ArrayBlockingQueue<String>(1)
    call("YumBridge", method, JSObject(args)) { data, error ->
        outcome.add(if (error == null) "resolve $data" else "reject $error")
    }
    return outcome.poll(30, TimeUnit.SECONDS) ?: "no answer"
}

/** What a placed widget shows: its title, and its picture's size or "no picture". */
fun widgetText(widgetId: Int): String {
    val view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId)
    val image = view.findViewById<ImageView>(R.id.yum_widget_image)!!
    val picture = (image.drawable as? BitmapDrawable)?.bitmap?.takeIf { image.visibility == View.VISIBLE }
    return "${view.findViewById<TextView>(R.id.yum_widget_title)!!.text}, " +
        (picture?.let { "picture ${it.width}x${it.height}" } ?: "no picture")
}

/** Each notification that is up: tag/id, title, text, its countdown, and what a tap opens. */
fun notificationsShown(): List<String> {
    val shown = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!.activeNotifications
    return shown.map {
        val n = it.notification
        val counting = if (n.extras.getBoolean("android.chronometerCountDown")) "counts down to ${n.`when`}" else "no countdown"
        val tap = shadowOf(n.contentIntent).savedIntent
        "${it.tag}/${it.id}: ${n.extras.getString("android.title")} | ${n.extras.getCharSequence("android.text")} | " +
            "$counting | opens ${tap.data} in ${tap.component?.shortClassName}"
    }
}

/** Each dynamic shortcut on the launcher: id, short and long label, and what it opens. */
fun launcherShortcuts(): List<String> = ShortcutManagerCompat.getDynamicShortcuts(RuntimeEnvironment.getApplication()).map {
    "${it.id}: ${it.shortLabel} | ${it.longLabel} | opens ${it.intent.data} in ${it.intent.component?.shortClassName}"
}.sorted()

@RunWith(RobolectricTestRunner::class)
class YumExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(YumWidget::class.java, R.layout.yum_widget)
        val server = System.getProperty("pictures")?.let { PictureServer(File(it), Integer.getInteger("port", 8443)) }
        val activity = startMainActivity()
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            println("$method: " + activity.send(method, line.substringAfter(' ', "{}")))
        }
        server?.close()

        println("widget: " + widgetText(widgetId))
        notificationsShown().forEach { println("notification $it") }
        launcherShortcuts().forEach { println("shortcut $it") }
    }
}
