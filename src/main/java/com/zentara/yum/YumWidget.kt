/*
 * Draws the home-screen widget from two stored things: a JSON string under "json" in the
 * "yum_widget" preferences, of which only the title is shown, and a picture file in the app's
 * files folder. The system's onUpdate and refresh, which redraws every placed widget, both go
 * through draw. So each redraw reads the current stored state rather than anything passed in. The
 * picture view is hidden when the file is absent or does not decode.
 */
package com.zentara.yum

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.RemoteViews
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * The home-screen widget: shows the title of the JSON that setWidgetData stored, and its picture
 * when there is one; a tap opens the app.
 */
class YumWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = draw(context, manager, ids)

    companion object {
        // Shared path of the widget picture; draw treats the picture as present only when this is
        // a regular file that decodes.
        fun imageFile(context: Context) = File(context.filesDir, "yum_widget.jpg")

        /** Redraws every placed YumWidget from the stored data. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            draw(context, manager, manager.getAppWidgetIds(ComponentName(context, YumWidget::class.java)))
        }

        private fun draw(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val json = context.getSharedPreferences("yum_widget", Context.MODE_PRIVATE).getString("json", null)
            // Missing data parses as "{}" and unparsable data is caught, so both give an empty
            // title, as does JSON without a title field.
            val title = try {
                JSONObject(json ?: "{}").optString("title")
            } catch (_: JSONException) {
                ""
            }
            // decodeFile gives null for a file that is not an image, which hides the image view
            // below.
            val picture = imageFile(context).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }
            // Request code 0 and no extras, so every redraw gives each widget the same immutable
            // tap intent to the launcher activity.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            val views = RemoteViews(context.packageName, R.layout.yum_widget).apply {
                setTextViewText(R.id.yum_widget_title, title)
                setImageViewBitmap(R.id.yum_widget_image, picture)
                setViewVisibility(R.id.yum_widget_image, if (picture == null) View.GONE else View.VISIBLE)
                setOnClickPendingIntent(R.id.yum_widget, open)
            }
            manager.updateAppWidget(ids, views)
        }
    }
}
