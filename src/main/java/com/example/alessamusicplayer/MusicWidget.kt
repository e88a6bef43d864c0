package com.example.alessamusicplayer

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * The small widget: its buttons drive MusicService and a tap on the art or the widget opens the
 * app. MusicService.actualizarWidgets fills in the song.
 */
class MusicWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_music)
            // The same request codes (0 to 2) as the service's own update, so both give the same
            // PendingIntents.
            val flags = PendingIntent.FLAG_IMMUTABLE
            views.setOnClickPendingIntent(R.id.btnWidgetPlay, PendingIntent.getService(context, 0, Intent(context, MusicService::class.java).setAction(MusicService.ACTION_PLAY), flags))
            views.setOnClickPendingIntent(R.id.btnWidgetPrev, PendingIntent.getService(context, 1, Intent(context, MusicService::class.java).setAction(MusicService.ACTION_PREV), flags))
            views.setOnClickPendingIntent(R.id.btnWidgetNext, PendingIntent.getService(context, 2, Intent(context, MusicService::class.java).setAction(MusicService.ACTION_NEXT), flags))

            val openApp = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pOpenApp = PendingIntent.getActivity(context, 99, openApp, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.widget_small_root, pOpenApp)
            views.setOnClickPendingIntent(R.id.appwidget_image, pOpenApp)
            // A widget placed while the service runs shows its song until the service's next update.
            MusicService.musicListStatic.getOrNull(MusicService.currentPositionStatic)?.let { views.setTextViewText(R.id.appwidget_title, it.title); views.setTextViewText(R.id.appwidget_artist, it.artist) }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
