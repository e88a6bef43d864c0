/*
 * Shows a playlist's songs in a RecyclerView whose row 0 is a fixed "add songs" entry and whose
 * other rows map to libraryHelper.displaySongList shifted by one. Rows are built in code:
 * onCreateViewHolder picks the add row or a song row by view type, and onBindViewHolder fills song
 * rows by child index, so the view tree it builds must match the indexes it reads back. Adding or
 * removing songs goes through libraryHelper.musicService, then reloads masterSongList from the
 * service, copies it into displaySongList and redraws every row. Tapping a song first makes
 * displaySongList the service's play list, so the row index can be used directly.
 */
package com.example.alessamusicplayer

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * currentPlaylist is the key passed to every playlist call on musicService and to
 * MultiSelectDialog.
 */
class PlaylistAdapter(
    private val libraryHelper: LibraryHelper,
    private val currentPlaylist: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // TYPE_ADD: Botón "añadir canciones" al inicio de la lista.
    // TYPE_SONG: Cada canción de la playlist.
    val TYPE_ADD = 0
    val TYPE_SONG = 1

    /**
     * Only position 0 gets TYPE_ADD; every other position is TYPE_SONG.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_ADD else TYPE_SONG
    }

    /**
     * One extra slot for the add row: 3 songs give a count of 4, and an empty playlist still shows
     * the add row.
     */
    override fun getItemCount(): Int = libraryHelper.displaySongList.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ADD) {
            val layout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(32, 24, 32, 24)
                gravity = Gravity.CENTER_VERTICAL
                val outValue = TypedValue()
                // Resolves the theme's selectableItemBackground to a resource id so the row shows
                // the standard touch feedback.
                parent.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                setBackgroundResource(outValue.resourceId)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val plusIcon = TextView(parent.context).apply {
                text = "+"
                textSize = 28f
                setTextColor(Color.parseColor("#FF4081"))
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 0, 32, 0)
                gravity = Gravity.CENTER_VERTICAL
            }
            val infoLayout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                // Width 0 with weight 1 makes the text column take all the space left after the
                // plus sign.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tvTitle = TextView(parent.context).apply {
                text = "Añadir canciones"
                textSize = 16f
                setTextColor(Color.parseColor("#FF4081"))
                setTypeface(null, Typeface.BOLD)
            }
            val tvSub = TextView(parent.context).apply {
                text = "Seleccionar desde biblioteca"
                textSize = 14f
                setTextColor(Color.GRAY)
            }
            infoLayout.addView(tvTitle)
            infoLayout.addView(tvSub)
            layout.addView(plusIcon)
            layout.addView(infoLayout)
            PlaylistAddHolder(layout)
        } else {
            val layout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(32, 24, 32, 24)
                gravity = Gravity.CENTER_VERTICAL
                val outValue = TypedValue()
                parent.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                setBackgroundResource(outValue.resourceId)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val info = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                // The same weight trick pushes the play count and remove button to the row's right
                // end.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tvTitle = TextView(parent.context).apply {
                textSize = 16f
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                // One line with an end ellipsis keeps long titles from growing the row.
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }
            val tvArtist = TextView(parent.context).apply {
                textSize = 14f
                setTextColor(Color.LTGRAY)
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }
            info.addView(tvTitle)
            info.addView(tvArtist)
            // Número de plays en rojo a la derecha
            val tvPlays = TextView(parent.context).apply {
                textSize = 13f
                setTextColor(Color.parseColor("#FF4081"))
                setTypeface(null, Typeface.BOLD)
                setPadding(16, 0, 0, 0)
            }
            val btnRemove = TextView(parent.context).apply {
                text = "—"
                textSize = 22f
                setTextColor(Color.parseColor("#FF4081"))
                setPadding(32, 0, 8, 0)
                gravity = Gravity.CENTER_VERTICAL
            }
            // The child order info, tvPlays, btnRemove is read back by onBindViewHolder as indexes
            // 0, 1 and 2; reordering these addView calls breaks the casts there.
            layout.addView(info)
            layout.addView(tvPlays)
            layout.addView(btnRemove)
            PlaylistSongHolder(layout)
        }
    }

    /**
     * Position 0 only wires the click that opens MultiSelectDialog; its callback receives the
     * chosen paths, adds them to the playlist and reloads both lists.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            holder.itemView.setOnClickListener {
                MultiSelectDialog(
                    libraryHelper.activity,
                    libraryHelper.musicService,
                    currentPlaylist
                ) { paths ->
                    libraryHelper.musicService.addSongsToPlaylist(currentPlaylist, paths)
                    // Reloads from the service instead of appending locally, so the screen shows
                    // what the service stored; displaySongList is a separate copy of
                    // masterSongList.
                    libraryHelper.masterSongList = ArrayList(libraryHelper.musicService.getSongsInPlaylist(currentPlaylist))
                    libraryHelper.displaySongList = ArrayList(libraryHelper.masterSongList)
                    // A full refresh is used because both the size and the contents may have
                    // changed.
                    notifyDataSetChanged()
                }.show()
            }
        } else {
            // Song rows are offset by the add row: position 3 reads displaySongList[2].
            val song = libraryHelper.displaySongList[position - 1]
            val layout = holder.itemView as LinearLayout
            val info = layout.getChildAt(0) as LinearLayout
            val tvTitle = info.getChildAt(0) as TextView
            val tvArtist = info.getChildAt(1) as TextView
            val tvPlays = layout.getChildAt(1) as TextView
            val btnRemove = layout.getChildAt(2) as TextView

            tvTitle.text = libraryHelper.activity.limpiarTexto(song.title)
            tvArtist.text = libraryHelper.activity.limpiarTexto(song.artist)

            // Número de plays
            val plays = libraryHelper.musicService.getSongPlayCount(song.path)
            // Visibility is set on both branches because holders are recycled; GONE rather than
            // INVISIBLE means a zero count reserves no space.
            if (plays > 0) {
                tvPlays.text = "$plays 🎧"
                tvPlays.visibility = View.VISIBLE
            } else {
                tvPlays.visibility = View.GONE
            }

            holder.itemView.setOnClickListener {
                // La lista del servicio pasa a ser la de la playlist, así el índice coincide
                libraryHelper.musicService.updateMusicList(libraryHelper.displaySongList)
                // position - 1 maps the row back to its index in displaySongList, which is now the
                // service's list.
                libraryHelper.musicService.playSong(position - 1)
            }

            holder.itemView.setOnLongClickListener {
                // The menu gets a callback that redraws the whole list; returning true marks the
                // long press as consumed, so no click follows.
                libraryHelper.activity.showSongOptionsMenu(song) { notifyDataSetChanged() }
                true
            }

            btnRemove.setOnClickListener {
                // Removal is by song.path; the lists are then rebuilt from the service the same
                // way as after adding.
                libraryHelper.musicService.removeSongFromPlaylist(currentPlaylist, song.path)
                libraryHelper.masterSongList = ArrayList(libraryHelper.musicService.getSongsInPlaylist(currentPlaylist))
                libraryHelper.displaySongList = ArrayList(libraryHelper.masterSongList)
                notifyDataSetChanged()
            }
        }
    }
}
