/*
 * Lists queueList as two-line rows and highlights the row at visualCurrentIndex. A tap finds the
 * song in service.musicList by path, plays it and closes the dialog. A long press opens the song
 * options menu, whose callback closes this dialog and calls showQueueDialog to show the queue
 * again.
 */
package com.example.alessamusicplayer

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter de la cola de reproducción.
 * Necesita acceso a `activity` y `service`
 * para localizar la posición real en musicList al reproducir una canción.
 */
class QueueAdapter(
    private val queueList: ArrayList<MusicFile>,
    private val activity: MainActivity,
    private val visualCurrentIndex: Int,
    private val service: MusicService,
    private val dialog: Dialog
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Keeps direct references to both TextViews, so binding needs no child lookups.
     */
    inner class SongHolder(v: View, val title: TextView, val artist: TextView) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(32, 24, 32, 24)
            val outValue = TypedValue()
            parent.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            setBackgroundResource(outValue.resourceId)
        }
        val title = TextView(parent.context).apply { setTextSize(16f); setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD) }
        val artist = TextView(parent.context).apply { setTextSize(14f); setTextColor(Color.LTGRAY) }
        layout.addView(title); layout.addView(artist)
        return SongHolder(layout, title, artist)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val songHolder = holder as SongHolder
        val song = queueList[position]
        songHolder.title.text = activity.limpiarTexto(song.title)
        songHolder.artist.text = activity.limpiarTexto(song.artist)

        // Resaltado en blanco traslúcido
        if (position == visualCurrentIndex) {
            songHolder.itemView.setBackgroundColor(Color.parseColor("#40FFFFFF"))
        } else {
            // Rows that are not current get the theme's selectable background back; a recycled
            // holder could otherwise keep the highlight.
            val outValue = TypedValue()
            songHolder.itemView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            songHolder.itemView.setBackgroundResource(outValue.resourceId)
        }

        // Clic: buscar posición real en musicList y reproducir desde ahí
        songHolder.itemView.setOnClickListener {
            // Matching is by path: if the song is no longer in musicList, indexOfFirst gives -1
            // and the tap does nothing, leaving the dialog open.
            val realIndex = service.musicList.indexOfFirst { it.path == song.path }
            if (realIndex != -1) { service.playSong(realIndex); dialog.dismiss() }
        }

        songHolder.itemView.setOnLongClickListener {
            // When the menu's callback runs, this dialog is dismissed and showQueueDialog is
            // called again.
            activity.showSongOptionsMenu(song) {
                dialog.dismiss()
                activity.showQueueDialog()
            }
            true
        }
    }

    override fun getItemCount() = queueList.size
}
