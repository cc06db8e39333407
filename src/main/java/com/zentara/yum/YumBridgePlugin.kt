/*
 * Exposes native functions to the Capacitor web layer: a capability report, home-screen widget
 * data with an optional picture, an ongoing countdown notification per timer, and launcher
 * shortcuts. Widget updates run on one background thread, which saves the JSON, downloads and
 * shrinks the picture, then refreshes the widget before resolving the call. Timer methods all go
 * through showTimer, and a timer's notification tag, notification id and PendingIntent request
 * code all derive from its id string, so start, update and end calls for one timer act on the same
 * notification.
 */
package com.zentara.yum

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Native bridge for the Yum web app: home-screen widget data, ongoing timer
 * notifications and launcher shortcuts.
 */
@CapacitorPlugin(name = "YumBridge")
class YumBridgePlugin : Plugin() {
    companion object {
        private const val TAG = "yum-timer"
        private const val CHANNEL = "yum-timers-live"
        // Bound the payload kept in the prefs file.
        private const val MAX_JSON = 20_000
        /**
         * Upper bound on a downloaded picture's raw size; fetchImage stops reading once the
         * buffered body passes it.
         */
        private const val MAX_IMAGE_BYTES = 4_000_000
        /**
         * Target length of the longer edge of the stored widget picture, used both to choose the
         * decode sample size and to scale the result.
         */
        private const val WIDGET_PX = 320
    }

    /**
     * A single thread runs widget jobs one at a time, so two setWidgetData calls never write the
     * prefs or the picture file at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Jobs already queued still finish; the idle thread then ends with this instance.
    override fun handleOnDestroy() {
        io.shutdown()
    }

    @PluginMethod
    fun getInfo(call: PluginCall) {
        // Reports fixed capabilities, except push, which depends on whether the Firebase resource
        // is bundled.
        call.resolve(
            JSObject()
                .put("platform", "android")
                .put("widgets", true)
                .put("liveActivities", false)
                .put("ongoing", true)
                .put("push", hasFirebase())
                .put("pushToken", "fcm")
        )
    }

    // Firebase counts as configured only if the google_app_id string resource exists.
    private fun hasFirebase(): Boolean =
        context.resources.getIdentifier("google_app_id", "string", context.packageName) != 0

    @PluginMethod
    fun setWidgetData(call: PluginCall) {
        val json = call.getString("json")
        // Both a null and an empty string are rejected, as is anything longer than MAX_JSON.
        if (json.isNullOrEmpty() || json.length > MAX_JSON) {
            call.reject("json is required (at most $MAX_JSON characters)")
            return
        }
        // A missing image argument becomes an empty string, which removes the picture.
        val imageUrl = call.getString("image", "").orEmpty()
        val ctx = context.applicationContext

        // Download and decode off the calling thread.
        io.execute {
            // The JSON is stored first, so the widget gets the new data even if the download
            // fails.
            val prefs = ctx.getSharedPreferences("yum_widget", Context.MODE_PRIVATE)
            prefs.edit().putString("json", json).apply()

            val dest = YumWidget.imageFile(ctx)
            // image_url records which URL the file on disk came from; it is the cache key that
            // decides whether to download again.
            val cached = prefs.getString("image_url", null)
            when {
                // An empty URL clears the picture.
                imageUrl.isEmpty() -> {
                    dest.delete()
                    prefs.edit().remove("image_url").apply()
                }
                // Fetch again unless the same URL is already on disk.
                imageUrl != cached || !dest.isFile -> {
                    // On failure both the file and its URL record are dropped, so the widget shows
                    // no picture rather than an old one.
                    if (download(imageUrl, dest)) {
                        prefs.edit().putString("image_url", imageUrl).apply()
                    } else {
                        dest.delete()
                        prefs.edit().remove("image_url").apply()
                    }
                }
            }

            // The call resolves on the worker thread after the refresh, whether or not a picture
            // was stored.
            YumWidget.refresh(ctx)
            call.resolve()
        }
    }

    private fun download(url: String, dest: File): Boolean {
        val connection = try {
            // A malformed URL throws here and is caught below, giving false without any network
            // access.
            val parsed = URL(url)
            // Only fetch from our own hosts, and only over https.
            if (parsed.protocol != "https" || (parsed.host != "app.vendor.example" && !parsed.host.endsWith(".vendor.example"))) {
                return false
            }
            (parsed.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
            }
        } catch (_: Exception) {
            return false
        }
        // The connection is disconnected in every case once it exists, whether fetchImage returns
        // or throws.
        try {
            return fetchImage(connection, dest)
        } catch (_: Exception) {
            return false
        } finally {
            connection.disconnect()
        }
    }

    private fun fetchImage(connection: HttpURLConnection, dest: File): Boolean {
        // Any status other than 200 counts as failure.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return false

        // Read the whole body (bounded) before touching the destination, so a
        // failed download never leaves a truncated file behind.
        val body = connection.inputStream.use { input ->
            val bytes = ByteArrayOutputStream()
            val chunk = ByteArray(16_384)
            while (true) {
                val n = input.read(chunk)
                if (n < 0) break
                bytes.write(chunk, 0, n)
                // This return leaves fetchImage itself, since use is inline, and still closes the
                // stream.
                if (bytes.size() > MAX_IMAGE_BYTES) return false
            }
            bytes.toByteArray()
        }

        // Decode small: the picture is scaled down to at most WIDGET_PX pixels anyway.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, no bitmap is built; only outWidth and outHeight are filled,
        // and they stay non-positive when the bytes are not an image.
        BitmapFactory.decodeByteArray(body, 0, body.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false

        // Doubles the sample size until one more doubling would drop an edge below WIDGET_PX; for
        // a 2000×1500 image, 1 and 2 fail, and 4 passes because 2000/8 = 250 < 320, so the image
        // decodes at about 500×375.
        val sample = generateSequence(1) { it * 2 }
            .first { bounds.outWidth / (it * 2) < WIDGET_PX || bounds.outHeight / (it * 2) < WIDGET_PX }
        val loaded = BitmapFactory.decodeByteArray(
            body, 0, body.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return false

        // Continuing that example, scale = 320/500 = 0.64 gives 320×240; an image already within
        // 320 pixels has scale of 1 or more and is kept as decoded.
        val scale = WIDGET_PX.toFloat() / maxOf(loaded.width, loaded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                loaded,
                (loaded.width * scale).toInt().coerceAtLeast(1),
                (loaded.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else {
            loaded
        }

        dest.parentFile?.mkdirs()
        // The JPEG is written to a sibling .tmp file first, and the rename then puts the finished
        // file in place.
        val temp = File(dest.parentFile, dest.name + ".tmp")
        temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        // A failed rename returns false, and the caller then deletes the destination.
        return temp.renameTo(dest)
    }

    @PluginMethod
    fun startTimerActivity(call: PluginCall) = showTimer(call, false)

    /**
     * Only this method can show a paused timer; startTimerActivity always shows it running.
     */
    @PluginMethod
    fun updateTimerActivity(call: PluginCall) = showTimer(call, call.getBoolean("paused", false) == true)

    @PluginMethod
    fun endTimerActivity(call: PluginCall) {
        val id = call.getString("id")
        if (id.isNullOrEmpty()) {
            call.reject("id is required")
            return
        }
        // Uses the same tag and hashed id as notify, so it removes exactly that timer's
        // notification; an unknown id changes nothing.
        NotificationManagerCompat.from(context).cancel(TAG, id.hashCode())
        call.resolve()
    }

    /**
     * The ongoing timer notification, rebuilt on every call. While running,
     * the chronometer counts down to `endsAt` on its own. Resolves with
     * `shown` telling whether the notification is up.
     */
    private fun showTimer(call: PluginCall, paused: Boolean) {
        val id = call.getString("id")
        if (id.isNullOrEmpty()) {
            call.reject("id is required")
            return
        }
        // Both a missing and an empty name fall back to the default title.
        val name = call.getString("name", "Yum").orEmpty().ifEmpty { "Yum" }
        val sub = call.getString("recipe", "").orEmpty()
        val url = call.getString("url", "").orEmpty()
        // endsAt is an epoch time in milliseconds, compared against System.currentTimeMillis; a
        // missing value becomes 0.
        val endsAt = call.getDouble("endsAt")?.toLong() ?: 0L
        // left is the remaining time in seconds, used only for the paused text.
        val left = call.getInt("left", 0) ?: 0
        // Fall back to the bundled string when the caller sends no label.
        val pausedLabel = call.getObject("labels")
            ?.getString("paused")
            ?.takeIf { it.isNotEmpty() }
            ?: context.getString(R.string.yum_timer_paused)

        val manager = NotificationManagerCompat.from(context)
        val now = System.currentTimeMillis()
        // A running timer that has already ended is cancelled instead of shown; this check comes
        // before the permission check, so it also applies when notifications are blocked.
        if (!paused && endsAt <= now) {
            manager.cancel(TAG, id.hashCode())
            call.resolve(JSObject().put("shown", false))
            return
        }
        if (!canNotify()) {
            call.resolve(JSObject().put("shown", false))
            return
        }
        ensureChannel()

        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_yum)
            .setColor(Color.parseColor("#FF3D2E"))
            .setContentTitle(name)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(open(url, id))

        if (paused) {
            // A frozen chronometer would keep claiming to count; print the
            // remaining time instead, without a timestamp.
            val parts = listOf(sub, "$pausedLabel · ${clock(left)}").filter { it.isNotEmpty() }
            // With sub "Soup", label "Paused" and left 125, the text reads "Soup · Paused · 2:05";
            // with no sub, just "Paused · 2:05".
            notification
                .setContentText(parts.joinToString(" · "))
                .setShowWhen(false)
                .setUsesChronometer(false)
        } else {
            // For a timer ending in 90 seconds, the timeout is 91,000 ms.
            notification
                .setContentText(sub)
                .setWhen(endsAt)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                // Let the system clear the notification shortly after the timer ends.
                .setTimeoutAfter(endsAt - now + 1_000)
        }
        try {
            // Because the same tag and id are reused, each update replaces the existing
            // notification rather than adding one.
            manager.notify(TAG, id.hashCode(), notification.build())
        } catch (err: SecurityException) {
            // Posting was refused; report that nothing was shown.
            call.resolve(JSObject().put("shown", false))
            return
        }
        call.resolve(JSObject().put("shown", true))
    }

    private fun canNotify(): Boolean {
        // Before Android 13 there is no runtime notification permission, so only the app-level
        // switch below is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** Creates the timer channel on first use. */
    private fun ensureChannel() {
        // Notification channels exist only from Android 8; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so its name and importance are fixed by the first
        // creation.
        if (manager.getNotificationChannel(CHANNEL) != null) return
        // Low importance means the channel makes no sound.
        val channel = NotificationChannel(CHANNEL, context.getString(R.string.yum_timer_channel), NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    // One PendingIntent per timer id: PendingIntents collapse when equal, so a
    // reused requestCode would keep handing back the first timer's URL.
    private fun open(url: String, id: String): PendingIntent {
        // Any URL that is not https opens the app's fixed start page instead.
        val target = if (url.startsWith("https://")) url else "https://app.vendor.example/"
        // The intent is bound to MainActivity, and single-top delivers it to an existing instance
        // at the top of the stack instead of starting another.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target))
            .setClass(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_UPDATE_CURRENT replaces the stored intent's data when the same timer is posted
        // again with a different URL.
        return PendingIntent.getActivity(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Formats seconds as minutes and two-digit seconds: 125 becomes "2:05", and a negative value
     * becomes "0:00".
     */
    private fun clock(seconds: Int): String =
        String.format("%d:%02d", max(seconds, 0) / 60, max(seconds, 0) % 60)

    @PluginMethod
    fun setShortcuts(call: PluginCall) {
        val items = call.getArray("items")
        if (items == null) {
            call.reject("items is required")
            return
        }
        try {
            val shortcuts = mutableListOf<ShortcutInfoCompat>()
            // At most four shortcuts are set.
            for (i in 0 until minOf(items.length(), 4)) {
                // Only the first four array positions are checked, so an invalid entry among them
                // is skipped and leaves fewer than four shortcuts.
                val item = items.optJSONObject(i) ?: continue
                val type = item.optString("type")
                val title = item.optString("title")
                val url = item.optString("url")
                // Entries without a type or title, or whose URL is not https, are skipped.
                if (type.isEmpty() || title.isEmpty() || !url.startsWith("https://")) continue

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .setClass(context, MainActivity::class.java)
                // The shortcut id comes from the type, so an entry with the same type as an
                // earlier call replaces that shortcut.
                shortcuts.add(
                    ShortcutInfoCompat.Builder(context, "yum-$type")
                        .setShortLabel(title.take(25))
                        .setLongLabel(title)
                        .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                        .setIntent(intent)
                        .build()
                )
            }
            // Replaces the whole dynamic shortcut set, so an empty list removes all earlier
            // shortcuts.
            ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
            call.resolve()
        } catch (err: Exception) {
            call.reject(err.message ?: "Could not set the shortcuts")
        }
    }

    // No badge count is set on Android; the call just succeeds.
    @PluginMethod
    fun setBadge(call: PluginCall) {
        // Resolves without reading any arguments.
        call.resolve()
    }
}
