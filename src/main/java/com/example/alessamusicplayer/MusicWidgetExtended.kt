/*
 * Sets up the extended home-screen widget for each widget id. The play, next, previous, shuffle
 * and repeat buttons send service PendingIntents to MusicService. The list is bound to
 * MusicWidgetService, and a mutable click template is attached so each row's fill-in intent can
 * add its SONG_POS extra. The title and artist come from MusicService's static list and position.
 */
package com.example.alessamusicplayer

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

class MusicWidgetExtended : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each widget gets its own RemoteViews, but all widgets share the same button
        // PendingIntents.
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_extended)

            // 1. DEFINIR BANDERAS UNA SOLA VEZ
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            // --- CONFIGURACIÓN DE BOTONES ---

            // PLAY
            val intentPlay = Intent(context, MusicService::class.java).apply { action = MusicService.ACTION_PLAY }
            // Each button has its own action and request code, so FLAG_UPDATE_CURRENT never
            // overwrites another button's PendingIntent.
            views.setOnClickPendingIntent(R.id.btnWidgetPlay, PendingIntent.getService(context, 10, intentPlay, flags))

            // NEXT
            val intentNext = Intent(context, MusicService::class.java).apply { action = MusicService.ACTION_NEXT }
            views.setOnClickPendingIntent(R.id.btnWidgetNext, PendingIntent.getService(context, 11, intentNext, flags))

            // PREV
            val intentPrev = Intent(context, MusicService::class.java).apply { action = MusicService.ACTION_PREV }
            views.setOnClickPendingIntent(R.id.btnWidgetPrev, PendingIntent.getService(context, 12, intentPrev, flags))

            // SHUFFLE
            val intentShuffle = Intent(context, MusicService::class.java).apply { action = "ACTION_SHUFFLE" }
            views.setOnClickPendingIntent(R.id.btnWidgetShuffle, PendingIntent.getService(context, 13, intentShuffle, flags))

            // REPEAT
            val intentRepeat = Intent(context, MusicService::class.java).apply { action = "ACTION_REPEAT" }
            views.setOnClickPendingIntent(R.id.btnWidgetRepeat, PendingIntent.getService(context, 14, intentRepeat, flags))

            // --- CONFIGURACIÓN DE LISTA ---
            val intentList = Intent(context, MusicWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Writing the intent's own URI into data makes the intents differ per widget id.
                // Otherwise the system treats them as equal and shares one adapter.
                data = Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME))
            }
            views.setRemoteAdapter(R.id.widgetListView, intentList)

            // 2. TEMPLATE DE CLIC
            // Debe ser mutable (desde Android 12) para recibir el fillInIntent de cada fila
            val clickIntent = Intent(context, MusicService::class.java).apply {
                action = "ACTION_PLAY_FROM_WIDGET"
            }
            // The per-row extras can only be merged into a mutable PendingIntent. Before Android
            // 12 PendingIntents were mutable by default, so no flag is needed there.
            val clickPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getService(
                    context,
                    0,
                    clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            views.setPendingIntentTemplate(R.id.widgetListView, clickPendingIntent)
            // A widget placed while the service runs shows its song until the service's next update.
            MusicService.musicListStatic.getOrNull(MusicService.currentPositionStatic)?.let { views.setTextViewText(R.id.tvWidgetTitle, it.title); views.setTextViewText(R.id.tvWidgetArtist, it.artist) }

            // Title and artist are set only when getOrNull finds a song. An empty list, or a
            // position out of range such as -1, leaves the layout's own text.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
