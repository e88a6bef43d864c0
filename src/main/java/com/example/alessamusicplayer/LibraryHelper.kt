/*
 * Builds a full-screen library dialog with four tabs (songs, artists, folders and playlists) that
 * share one RecyclerView and one search box, and fills them from MusicService. Each load method
 * highlights its tab, rebuilds its master list from the service, filters it by the current query
 * and installs a new adapter. Picking an artist, folder or playlist opens a song list for that
 * entry and sets onBackAction, so the back key returns to the tab. currentMode tells searchWatcher
 * whether to filter songs in place or to recompute string results. The active tab is known only by
 * its white text, which both searchWatcher and refresh read.
 */
package com.example.alessamusicplayer

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * The views are bound only in showLibraryDialog, so the load methods and the search callback throw
 * if they run before it, since they read lateinit properties.
 */
class LibraryHelper(val activity: MainActivity, val musicService: MusicService) {

    /**
     * 0 while a song list (the Songs tab or a detail list) is shown, 1 while artist, folder or
     * playlist names are shown; searchWatcher branches on it.
     */
    private var currentMode = 0 

    /**
     * Every song the current song view draws from; searchWatcher and refresh rebuild
     * displaySongList from it.
     */
    var masterSongList: ArrayList<MusicFile> = ArrayList()
    /**
     * SongAdapter is built on this exact object, so searchWatcher and refresh clear and refill it
     * rather than replacing it.
     */
    var displaySongList: ArrayList<MusicFile> = ArrayList()

    /**
     * Unfiltered artist names, folder paths or playlist names for the active string tab.
     */
    private var masterStringList: ArrayList<String> = ArrayList()
    /**
     * Backing list given to SimpleStringAdapter; updateList clears and refills this same object.
     */
    private var displayStringList: ArrayList<String> = ArrayList()

    private lateinit var searchInput: EditText
    private lateinit var tabsContainer: LinearLayout
    private lateinit var recyclerView: RecyclerView

   
    private lateinit var btnTabSongs: TextView
    private lateinit var btnTabArtists: TextView
    private lateinit var btnTabFolders: TextView
    private lateinit var btnTabPlaylists: TextView

    /**
     * Set only when a detail list opens; the dialog's key listener runs it on back, and only while
     * isInDetailView is true.
     */
    private var onBackAction: (() -> Unit)? = null
    private var currentPlaylistName: String? = null
    private var isInDetailView = false

    val searchWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Each keystroke recomputes from scratch; for example, "  Rock " becomes "rock" before
            // matching.
            val query = s.toString().lowercase().trim()
            // Song lists match on title or artist, and an empty query shows the whole master list
            // again.
            if (currentMode == 0) {
                displaySongList.clear()
                if (query.isEmpty()) displaySongList.addAll(masterSongList)
                else displaySongList.addAll(masterSongList.filter { 
                    it.title.lowercase().contains(query) || it.artist.lowercase().contains(query) 
                })
                recyclerView.adapter?.notifyDataSetChanged()
            } else {
                // La pestaña activa se reconoce por su texto en blanco
                val isArtist = btnTabArtists.currentTextColor == Color.WHITE
                val isFolder = btnTabFolders.currentTextColor == Color.WHITE
                val isPlaylist = btnTabPlaylists.currentTextColor == Color.WHITE
                // Fetched once per keystroke and used only by the artist, folder and playlist
                // branches.
                val allFiles = musicService.getAllAudioFiles()
                
                // With an empty query the Playlists tab shows the stored names plus the "+ Nueva
                // Lista" entry at the top, which masterStringList itself never holds. Names and
                // folders keep the case-insensitive order the tab load applies.
                val filtered = if (query.isEmpty()) {
                    val base = ArrayList(masterStringList); base.sortWith(String.CASE_INSENSITIVE_ORDER)
                    if (isPlaylist && !base.contains("+ Nueva Lista")) base.add(0, "+ Nueva Lista")
                    base
                } else if (isArtist) {
                    // An artist is listed when any of their songs matches by artist or title, so
                    // "love" lists the artist of a song titled "Love Me"; distinct drops repeats.
                    ArrayList(allFiles.filter { 
                        it.artist.lowercase().contains(query) || it.title.lowercase().contains(query) 
                    }.map { it.artist }.distinct().sortedWith(String.CASE_INSENSITIVE_ORDER))
                } else if (isFolder) {
                    // Busca por título de canción o nombre de carpeta
                    ArrayList(allFiles.filter { 
                        // Matches a song's title or its immediate folder name, then lists each
                        // match's parent path, dropping files with no parent.
                        it.title.lowercase().contains(query) || 
                        File(it.path).parentFile?.name?.lowercase()?.contains(query) == true 
                    }.map { File(it.path).parent ?: "" }.distinct().filter { it.isNotEmpty() }.sortedWith(String.CASE_INSENSITIVE_ORDER))
                } else if (isPlaylist) {
                    // A playlist matches by name, or when any stored path resolves to a library
                    // song whose title contains the query; paths missing from the library never
                    // match. The result keeps the map's key order, unsorted and without the create
                    // entry.
                    val playlists = musicService.getPlaylists()
                    playlists.filter { (name, _) -> 
                        name.lowercase().contains(query) || 
                        (playlists[name]?.any { allFiles.find { f -> f.path == it }?.title?.lowercase()?.contains(query) == true } ?: false)
                    }.keys.toList()
                } else {
                    // Reached in string mode when no tab button is white; it filters the stored
                    // names directly.
                    ArrayList(masterStringList.filter { it.lowercase().contains(query) })
                }
                
                (recyclerView.adapter as? SimpleStringAdapter)?.updateList(filtered)
            }
        }
    }

    /**
     * Grays and unbolds every TextView child, then whitens and bolds the chosen one, leaving
     * exactly one white tab for the color checks to find.
     */
    private fun resetTabColors(container: LinearLayout, selected: TextView) {
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child is TextView) {
                child.setTextColor(Color.LTGRAY)
                child.setTypeface(null, Typeface.NORMAL)
            }
        }
        selected.setTextColor(Color.WHITE)
        selected.setTypeface(null, Typeface.BOLD)
    }

    /**
     * Does not touch onBackAction; isInDetailView being false is what stops the back key from
     * using a stale action.
     */
    fun loadSongs() {
        isInDetailView = false
        currentMode = 0
        resetTabColors(tabsContainer, btnTabSongs)

        // Reading the box here keeps an existing search applied when switching tabs.
        val query = searchInput.text.toString().lowercase().trim()
        masterSongList = musicService.getAllAudioFiles()

        val prefs = activity.getSharedPreferences("MusicPrefs", Context.MODE_PRIVATE)
        // Written by the sort dialog in showLibraryDialog; defaults give A-Z ascending.
        val lastSort = prefs.getInt("sortMode", 0)
        val asc = prefs.getBoolean("sortAsc", true)

        // The whole list is sorted before it is filtered, so typing in the search box (which
        // filters masterSongList) keeps the chosen order. Any stored sortMode other than 0, 1 or
        // 2 leaves the order the service returned.
        when (lastSort) {
            0 -> masterSongList.sortBy { it.title.lowercase() }
            // Newest file first; File.lastModified returns 0 for a missing file, which sorts it
            // last.
            1 -> masterSongList.sortByDescending { File(it.path).lastModified() }
            2 -> masterSongList.sortByDescending { musicService.getSongPlayCount(it.path) }
        }
        // Reversing after any sort flips it, so mode 1 with asc false lists the oldest first.
        if (!asc) masterSongList.reverse()

        displaySongList = if (query.isEmpty()) ArrayList(masterSongList)
        else ArrayList(masterSongList.filter {
            it.title.lowercase().contains(query) || it.artist.lowercase().contains(query)
        })

        // The service gets the filtered list before playSong, so pos indexes the same list the
        // user tapped in.
        recyclerView.adapter = SongAdapter(displaySongList) { pos ->
            musicService.updateMusicList(displaySongList)
            musicService.playSong(pos)
        }
    }

    /**
     * Clears onBackAction because a tab has no parent to go back to.
     */
    fun loadArtists() {
        isInDetailView = false
        currentMode = 1
        onBackAction = null
        resetTabColors(tabsContainer, btnTabArtists)

        val query = searchInput.text.toString().lowercase().trim()
        masterStringList = ArrayList(musicService.getArtists())
        val allFiles = musicService.getAllAudioFiles()
        
        // With a query, names come from matching songs rather than from getArtists; both cases are
        // sorted next.
        displayStringList = if (query.isEmpty()) ArrayList(masterStringList)
        else ArrayList(allFiles.filter {
            it.artist.lowercase().contains(query) || it.title.lowercase().contains(query)
        }.map { it.artist }.distinct())
        
        displayStringList.sortWith(String.CASE_INSENSITIVE_ORDER)

        // Switches to song mode so the search box filters this artist's songs, here by title only.
        recyclerView.adapter = SimpleStringAdapter(displayStringList, { artist ->
            isInDetailView = true
            currentMode = 0
            // Back reloads the whole artists tab, which applies the search text again.
            onBackAction = { loadArtists() }
            masterSongList = ArrayList(musicService.getSongsByArtist(artist))
            val subQ = searchInput.text.toString().lowercase().trim()
            displaySongList = if (subQ.isEmpty()) ArrayList(masterSongList) else ArrayList(masterSongList.filter { it.title.lowercase().contains(subQ) })
            recyclerView.adapter = SongAdapter(displaySongList) { pos ->
                musicService.updateMusicList(displaySongList)
                musicService.playSong(pos)
            }
        })
    }

    fun loadFolders() {
        isInDetailView = false
        currentMode = 1
        onBackAction = null
        resetTabColors(tabsContainer, btnTabFolders)

        val query = searchInput.text.toString().lowercase().trim()
        // With an empty query the list is the service's folder list; otherwise it is rebuilt from
        // song paths below.
        masterStringList = ArrayList(musicService.getFolders())
        val allFiles = musicService.getAllAudioFiles()
        
        // Busca en títulos de canciones, rutas y nombres de carpetas
        displayStringList = if (query.isEmpty()) ArrayList(masterStringList)
        else ArrayList(allFiles.filter { 
            // Also matches anywhere in the full path, so "music" matches every file under a path
            // containing "music".
            it.title.lowercase().contains(query) || 
            it.path.lowercase().contains(query) ||
            File(it.path).parentFile?.name?.lowercase()?.contains(query) == true
        }.map { File(it.path).parent ?: "" }.distinct().filter { it.isNotEmpty() })
        
        displayStringList.sortWith(String.CASE_INSENSITIVE_ORDER)

        recyclerView.adapter = SimpleStringAdapter(displayStringList, { folderPath ->
            isInDetailView = true
            currentMode = 0
            onBackAction = { loadFolders() }
            // Uses the allFiles snapshot taken at tab load and compares parent paths as exact
            // strings.
            masterSongList = ArrayList(allFiles.filter { File(it.path).parent == folderPath })
            val subQ = searchInput.text.toString().lowercase().trim()
            displaySongList = if (subQ.isEmpty()) ArrayList(masterSongList) else ArrayList(masterSongList.filter { it.title.lowercase().contains(subQ) })
            recyclerView.adapter = SongAdapter(displaySongList) { pos ->
                musicService.updateMusicList(displaySongList)
                musicService.playSong(pos)
            }
        })
    }

    fun loadPlaylists() {
        isInDetailView = false
        currentMode = 1
        onBackAction = null
        resetTabColors(tabsContainer, btnTabPlaylists)
        
        val query = searchInput.text.toString().lowercase().trim()
        val playlists = musicService.getPlaylists()
        // Case-insensitive, so ["rock", "Jazz", "ambient"] becomes ["ambient", "Jazz", "rock"].
        val pNames = ArrayList(playlists.keys)
        pNames.sortWith(String.CASE_INSENSITIVE_ORDER)
        
        masterStringList = pNames
        val allFiles = musicService.getAllAudioFiles()
        
        // For example, "chill" keeps a list named "Chill" and any list holding a library song
        // whose title contains "chill".
        val filteredNames = if (query.isEmpty()) masterStringList else masterStringList.filter { name ->
            name.lowercase().contains(query) || 
            playlists[name]?.any { allFiles.find { f -> f.path == it }?.title?.lowercase()?.contains(query) == true } == true
        }

        val finalNames = ArrayList<String>()
        // The create entry appears only with an empty query, so a search never shows it.
        if (query.isEmpty()) {
            finalNames.add("+ Nueva Lista")
        }
        finalNames.addAll(filteredNames)

        displayStringList = finalNames
        
        recyclerView.adapter = SimpleStringAdapter(displayStringList, { selected ->
            if (selected == "+ Nueva Lista") {
                // The reload passed as a callback lets a new list appear once the dialog creates
                // it.
                activity.showCreatePlaylistDialog { loadPlaylists() }
            } else {
                isInDetailView = true
                currentMode = 0
                onBackAction = { loadPlaylists() }
                // masterSongList and displaySongList are filled before PlaylistAdapter is built
                // with this helper and the playlist name.
                masterSongList = ArrayList(musicService.getSongsInPlaylist(selected))
                
                val subQ = searchInput.text.toString().lowercase().trim()
                displaySongList = if (subQ.isEmpty()) ArrayList(masterSongList) else ArrayList(masterSongList.filter { it.title.lowercase().contains(subQ) })
                
                recyclerView.adapter = PlaylistAdapter(this, selected)
            }
        }, { selected ->
            if (selected != "+ Nueva Lista") {
                // A long press on the create entry does nothing.
                activity.showPlaylistOptionsMenu(selected) { loadPlaylists() }
            }
        })
    }

    /**
     * Shows the open list again after a library change: a tab is loaded again, and a detail list
     * keeps the songs whose files are still in the library, with their current tags.
     */
    fun refresh() {
        // Returns when the dialog was never shown, because no views exist to reload.
        if (!::recyclerView.isInitialized) return
        if (!isInDetailView) {
            // Compares white with each tab's color in turn; the first match reloads that tab, and
            // Songs is the fallback.
            when (Color.WHITE) {
                btnTabArtists.currentTextColor -> loadArtists()
                btnTabFolders.currentTextColor -> loadFolders()
                btnTabPlaylists.currentTextColor -> loadPlaylists()
                else -> loadSongs()
            }
            return
        }
        // Indexed by path so that each kept song gets its current object and tags.
        val current = musicService.getAllAudioFiles().associateBy { it.path }
        // Drops songs no longer in the library and keeps the order; for example, [a, b, c] with b
        // deleted becomes [a', c'].
        masterSongList = ArrayList(masterSongList.mapNotNull { current[it.path] })
        // The song adapter holds this same list object, so it is refilled in place.
        val shown = displaySongList.mapNotNull { current[it.path] }
        displaySongList.clear(); displaySongList.addAll(shown)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Binds every lateinit view before anything else, and only then loads the Songs tab and shows
     * the dialog.
     */
    fun showLibraryDialog() {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_library, null)
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(dialogView)

        searchInput = dialogView.findViewById(R.id.etSearch)
        tabsContainer = dialogView.findViewById(R.id.tabsContainer)
        recyclerView = dialogView.findViewById(R.id.rvLibrary)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        btnTabSongs = dialogView.findViewById(R.id.btnTabSongs)
        btnTabArtists = dialogView.findViewById(R.id.btnTabArtists)
        btnTabFolders = dialogView.findViewById(R.id.btnTabFolders)
        btnTabPlaylists = dialogView.findViewById(R.id.btnTabPlaylists)

        btnTabSongs.setOnClickListener { loadSongs() }
        btnTabArtists.setOnClickListener { loadArtists() }
        btnTabFolders.setOnClickListener { loadFolders() }
        btnTabPlaylists.setOnClickListener { loadPlaylists() }

        // Added once per dialog; it reads currentMode on each change.
        searchInput.addTextChangedListener(searchWatcher)

        dialogView.findViewById<Button>(R.id.btnSort).setOnClickListener {
            val options = arrayOf("A-Z / Z-A", "Recientes", "Más Escuchadas")
            // The index of the tapped item (0, 1 or 2) is stored as sortMode and matches the cases
            // in loadSongs.
            AlertDialog.Builder(activity).setTitle("Ordenar").setItems(options) { _, which ->
                val prefs = activity.getSharedPreferences("MusicPrefs", Context.MODE_PRIVATE)
                var lastMode = prefs.getInt("sortMode", 0)
                var asc = prefs.getBoolean("sortAsc", true)
                // Tapping the current option flips the direction, and a new option starts
                // ascending; for example, mode 0 ascending plus a tap on "Recientes" gives mode 1
                // ascending.
                if (lastMode == which) asc = !asc else { lastMode = which; asc = true }
                prefs.edit().putInt("sortMode", lastMode).putBoolean("sortAsc", asc).apply()
                // Always switches to the Songs tab, whichever tab was open.
                loadSongs()
            }.show()
        }

        // Only the release of back is consumed, and only in a detail list; returning true stops
        // the dialog's own back handling for that press, while any other case returns false.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.action == android.view.KeyEvent.ACTION_UP && isInDetailView && onBackAction != null) {
                onBackAction?.invoke()
                true
            } else false
        }

        loadSongs()
        // Calls setActiveLibraryHelper with null whenever the dialog closes.
        dialog.setOnDismissListener { activity.setActiveLibraryHelper(null) }
        dialog.show()
    }

    /**
     * Builds rows in code and reports the tapped position in the given list, which the load
     * methods also hand to the service.
     */
    inner class SongAdapter(private val list: ArrayList<MusicFile>, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class Holder(v: View, val title: TextView, val artist: TextView, val playCount: TextView, val lrcIcon: TextView) : RecyclerView.ViewHolder(v)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            /**
             * Padding is in pixels; the resolved selectableItemBackground gives the row touch
             * feedback.
             */
            val layout = LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(32, 24, 32, 24); gravity = Gravity.CENTER_VERTICAL; val outValue = TypedValue(); parent.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true); setBackgroundResource(outValue.resourceId); layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
            val textContainer = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            val title = TextView(parent.context).apply { textSize = 16f; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END }
            val artist = TextView(parent.context).apply { textSize = 14f; setTextColor(Color.LTGRAY); isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END }
            textContainer.addView(title); textContainer.addView(artist)
            val statusContainer = LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val lrc = TextView(parent.context).apply { text = "≡"; textSize = 22f; setTextColor(Color.parseColor("#AAFFFFFF")); setPadding(0, 0, 15, 0); gravity = Gravity.CENTER }
            /**
             * The fixed 135-pixel width keeps play counts aligned across rows.
             */
            val count = TextView(parent.context).apply { textSize = 12f; setTypeface(null, Typeface.BOLD); gravity = Gravity.END; layoutParams = LinearLayout.LayoutParams(135, ViewGroup.LayoutParams.WRAP_CONTENT) }
            statusContainer.addView(lrc); statusContainer.addView(count)
            layout.addView(textContainer); layout.addView(statusContainer)
            return Holder(layout, title, artist, count, lrc)
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            val holder = h as Holder
            val song = list[i]
            holder.title.text = activity.limpiarTexto(song.title)
            holder.artist.text = activity.limpiarTexto(song.artist)
            
            // Lógica de Indicador LRC: ≡ (Blanco si hay, Verde si confirmado, Invisible si no hay)
            val audioFile = File(song.path)
            // Looks for a same-named .lrc beside the audio file; for example, /music/a.mp3 gives
            // /music/a.lrc.
            val lrcFile = File(audioFile.parent, audioFile.nameWithoutExtension + ".lrc")
            // Confirmation is a boolean stored under the song's path.
            val prefs = activity.getSharedPreferences("LyricsConfirmed", Context.MODE_PRIVATE)
            val isConfirmed = prefs.getBoolean(song.path, false)
            
            holder.lrcIcon.visibility = if (lrcFile.exists()) View.VISIBLE else View.INVISIBLE // Invisible pero conserva el espacio
            // Green marks confirmed lyrics even if no .lrc exists, but the icon is still hidden in
            // that case.
            holder.lrcIcon.setTextColor(if (isConfirmed) Color.parseColor("#4CAF50") else if (lrcFile.exists()) Color.parseColor("#AAFFFFFF") else Color.TRANSPARENT)

            // Read from the service on every bind, so a redraw picks up new counts.
            val plays = musicService.getSongPlayCount(song.path)
            holder.playCount.text = "$plays \uD83C\uDFA7"
            holder.playCount.setTextColor(Color.parseColor(if (plays > 0) "#FF4081" else "#44FFFFFF"))
            // Passes the position captured at bind time.
            holder.itemView.setOnClickListener { onClick(i) }
            // The callback redraws every row after the options menu acts.
            holder.itemView.setOnLongClickListener { activity.showSongOptionsMenu(song) { notifyDataSetChanged() }; true }
        }
        override fun getItemCount() = list.size
    }

    /**
     * Works on the caller's mutable list, so updateList changes the list the load method stored.
     */
    inner class SimpleStringAdapter(private val list: MutableList<String>, private val onClick: (String) -> Unit, private val onLongClick: ((String) -> Unit)? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class Holder(v: TextView) : RecyclerView.ViewHolder(v)
        fun updateList(newList: List<String>) { list.clear(); list.addAll(newList); notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val tv = TextView(parent.context).apply { textSize = 18f; setTextColor(Color.WHITE); setPadding(40, 40, 40, 40); val outValue = TypedValue(); parent.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true); setBackgroundResource(outValue.resourceId); layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
            return Holder(tv)
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) { 
            // Any text containing "/" shows only its last path segment; for example,
            // /storage/Music/Rock shows "Rock". The click still passes the full string.
            val rawText = list[i]; val displayText = if (rawText.contains("/")) File(rawText).name else rawText 
            (h.itemView as TextView).text = activity.limpiarTexto(displayText); h.itemView.setOnClickListener { onClick(rawText) }
            // Without a long-press handler it returns false, leaving the event unconsumed.
            h.itemView.setOnLongClickListener { if (onLongClick != null) { onLongClick.invoke(rawText); true } else false }
        }
        override fun getItemCount() = list.size
    }
}
