/*
 * Shows a fullscreen lyrics dialog for a song and, for synced lyrics, highlights the line that
 * matches the playback position. Lyrics come from the first source that yields lines: an .lrc file
 * beside the audio file, a JSON file in the app cache directory, or an online search. showLyrics
 * decides whether the results need reloading, builds or reuses the dialog, then calls buildUi;
 * buildUi either renders allResults at once or starts a thread that runs findAllLrcInto and posts
 * to showLoadedResults on the main looper. searchId works as a ticket, so a late background load
 * for a song the user has left is dropped. prepareNextLyrics prefetches into lyricsCache and
 * claims the path in activeSearches, so a later load waits for it instead of searching twice.
 */
package com.example.alessamusicplayer

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import java.io.File
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance owns the dialog views and the per-song state; musicService drives the side buttons
 * (playPrev/playNext) and supplies getCurrentStreamPosition for the highlight loop.
 */
class LyricsHelper(private val context: Context, private val musicService: MusicService) {

    /**
     * timeMs is the offset from the start of the track; -1 marks an untimed line made by
     * parseOrPlain, and showSyncedLyrics checks only the first line for it.
     */
    data class LrcLine(val timeMs: Long, val text: String)
    /**
     * source is "LOCAL", "INTERNAL_CACHE" or "ONLINE"; it picks the badge label and colour,
     * whether the delete button shows, and whether confirming writes a new .lrc file.
     */
    data class LyricsResult(
        val lines: List<LrcLine>,
        val source: String,
        val webTitle: String? = null,
        val webArtist: String? = null
    )

    private var dialog: Dialog? = null
    /**
     * root keeps the side navigation buttons for the dialog's whole life, while contentLayout is
     * emptied and refilled on every rebuild.
     */
    private var root: FrameLayout? = null
    private var contentLayout: LinearLayout? = null
    /**
     * Keyed by song path; background threads in prepareNextLyrics and loadLyricsInBackground write
     * it, so it is synchronized; delete, confirm and retry remove the entry to force a fresh lookup.
     */
    private val lyricsCache = Collections.synchronizedMap(mutableMapOf<String, List<LyricsResult>>())
    /**
     * add returns false when the path is already claimed, which is how loadLyricsInBackground
     * knows to wait for a running search instead of starting another.
     */
    private val activeSearches = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Bumped by showLyrics and retry; buildUi hands the current value on as a ticket, and
     * showLoadedResults ignores results whose ticket no longer matches.
     */
    private var searchId = 0
    private var currentSongPath: String? = null
    private var currentResultIndex = 0
    private var syncHandler: Handler? = null
    private var syncRunnable: Runnable? = null
    /**
     * lrcLines is what the highlight loop reads, and currentHighlight is the index of the bold
     * view (-1 for none); stopSync resets both.
     */
    private var lrcLines: List<LrcLine> = emptyList()
    private var currentHighlight = -1
    /**
     * Candidates for the song on screen; currentResultIndex picks the one shown, and the arrow
     * buttons cycle through them.
     */
    private var allResults = mutableListOf<LyricsResult>()

    /**
     * Built on first use by searchOnlineAll; the 20 s timeouts limit each of its two attempts.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(Interceptor { chain -> chain.proceed(chain.request()) })
            .build()
    }

    /**
     * The file name without extension and a hash of the whole path are used, e.g. a song at
     * /music/a/Song.mp3 maps to Song.<hex hash>.cache.json in the app cache directory, so songs of
     * the same name in other folders keep their own cache.
     */
    private fun getCacheFile(songPath: String): File {
        val fileName = File(songPath).nameWithoutExtension + "." + Integer.toHexString(songPath.hashCode()) + ".cache.json"
        return File(context.cacheDir, fileName)
    }

    /**
     * Writes an array of {webTitle, webArtist, source, lines:[{t, s}]} objects, the format
     * findAllLrcInto reads back; a write failure is only printed, so the caller still shows its
     * results.
     */
    private fun saveToInternalCache(songPath: String, results: List<LyricsResult>) {
        try {
            val jsonArray = JSONArray()
            results.forEach { res ->
                val obj = JSONObject()
                // A null title or artist leaves the key out of the object, and the reader's
                // optString then yields an empty string, so the badge shows only its label.
                obj.put("webTitle", res.webTitle)
                obj.put("webArtist", res.webArtist)
                // The reader does not read this key; it labels every entry loaded from the file
                // INTERNAL_CACHE itself.
                obj.put("source", "INTERNAL_CACHE")

                val linesArray = JSONArray()
                res.lines.forEach { line ->
                    val lineObj = JSONObject()
                    lineObj.put("t", line.timeMs)
                    lineObj.put("s", line.text)
                    linesArray.put(lineObj)
                }
                obj.put("lines", linesArray)
                jsonArray.put(obj)
            }
            getCacheFile(songPath).writeText(jsonArray.toString())
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Compiled once and shared by normalize, which applies them in a fixed order.
     */
    companion object {
        private val parenRegex = Regex("""\s*\(.*?\)""")
        private val bracketRegex = Regex("""\s*\[.*?\]""")
        private val dashRegex = Regex(""" - .*""")
        private val featRegex = Regex("""\bfeat\b\.?.*""", RegexOption.IGNORE_CASE)
        private val specialCharRegex = Regex("""[?¿!¡"':*|<>/\\]""")
        private val spacesRegex = Regex("""\s+""")
    }

    /**
     * Returns at once if the song already has lyrics in memory, an .lrc file in either case, or a
     * cache file. Otherwise it claims the path and searches on its own thread. Results go into
     * lyricsCache, and online results are also written to the cache file by findAllLrcInto.
     */
    fun prepareNextLyrics(nextSong: MusicFile) {
        val mp3File = File(nextSong.path)
        val folder = mp3File.parentFile
        val baseName = mp3File.nameWithoutExtension
        val lrcLow = File(folder, "$baseName.lrc")
        val lrcUpp = File(folder, "$baseName.LRC")
        val cacheFile = getCacheFile(nextSong.path)

        if (lyricsCache.containsKey(nextSong.path) || lrcLow.exists() || lrcUpp.exists() || cacheFile.exists()) return

        if (activeSearches.add(nextSong.path)) {
            Thread {
                try {
                    // If showLyrics runs for the same song during this delay, it finds the path
                    // claimed and waits in loadLyricsInBackground for up to 15 s.
                    Thread.sleep(2000)
                    val tempResults = mutableListOf<LyricsResult>()
                    findAllLrcInto(nextSong, tempResults)
                    if (tempResults.isNotEmpty()) {
                        lyricsCache[nextSong.path] = tempResults
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Releasing the claim in finally, even after an exception, is what ends the
                    // polling loop of any waiting loadLyricsInBackground.
                    activeSearches.remove(nextSong.path)
                }
            }.start()
        }
    }

    /**
     * Stops any running highlight loop first so that only one loop runs after the rebuild. It then
     * bumps searchId, which makes every earlier background load stale.
     */
    fun showLyrics(song: MusicFile) {
        stopSync()
        searchId++
        val cached = lyricsCache[song.path]
        // Only the lowercase extension is checked here, e.g. /m/Song.mp3 gives /m/Song.lrc; an
        // upper-case .LRC file is found only by findAllLrcInto.
        val lrcFile = File(song.path.substringBeforeLast(".") + ".lrc")

        // 1. LEER CONTENIDOS
        // A file that cannot be read counts as absent.
        var localContent: String? = null
        if (lrcFile.exists()) {
            localContent = try { lrcFile.readText() } catch (e: Exception) { null }
        }

        var cachedContent = ""
        cached?.firstOrNull()?.let { res ->
            cachedContent = res.lines.joinToString("\n") { it.text }
        }

        // 2. DETECCIÓN DE CAMBIOS
        // Si el archivo existe y NO es el mismo que la memoria, es un cambio.
        val fileChanged = localContent != null && cachedContent.isNotEmpty() && !localContent.contains(cachedContent)
        val changed = if (currentSongPath == song.path && cached != null) {
            fileChanged
        } else {
            // A different song, or a song with nothing in memory, always counts as changed. For
            // the same song with cached results, it counts as changed only when the .lrc file
            // exists, the first cached result has text, and the file does not contain that text
            // joined by newlines.
            true
        }

        // When nothing has changed, allResults and currentResultIndex are kept, so rebuilding for
        // the same song keeps the candidate the user was viewing.
        if (changed) {
            currentSongPath = song.path
            currentResultIndex = 0
            allResults.clear()
            // Memory results win over the file unless the file differs from them. A file that
            // parses to nothing leaves allResults empty, so buildUi starts a background search.
            if (cached != null && !fileChanged) {
                allResults.addAll(cached)
            } else if (localContent != null) {
                val lines = parseOrPlain(localContent)
                if (lines.isNotEmpty()) {
                    val local = LyricsResult(lines, "LOCAL")
                    allResults.add(local)
                    // Caching the local result means the next call for this song takes the cached
                    // branch instead of reading the file again.
                    lyricsCache[song.path] = listOf(local)
                }
            }
        }

        // 3. REUTILIZAR EL DIÁLOGO SI YA ESTÁ VISIBLE
        if (dialog?.isShowing == true) {
            // Only the content area is rebuilt; the side buttons in root stay. The new searchId
            // passed on makes any load still running with an older ticket be dropped.
            contentLayout?.removeAllViews()
            buildUi(song, searchId)
            return
        }

        // A new dialog is built only when none is showing, because the dismiss listener clears
        // dialog.
        dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The screen stays on while the dialog window is shown.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        root = FrameLayout(context).apply { setBackgroundColor(Color.parseColor("#EE000000")) }
        contentLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        root?.addView(contentLayout)
        // contentLayout fills the frame; the side buttons added after it are drawn above it at the
        // left and right edges.
        dialog?.setContentView(root!!)

        // Botones de navegación laterales
        val btnPrev = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_media_previous)
            background = null; setColorFilter(Color.WHITE); alpha = 0.5f
            setOnClickListener { musicService.playPrev() }
        }
        val btnNext = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_media_next)
            background = null; setColorFilter(Color.WHITE); alpha = 0.5f
            setOnClickListener { musicService.playNext() }
        }
        // 140 px square buttons, vertically centred, inset 20 px from each side.
        root?.addView(btnPrev, FrameLayout.LayoutParams(140, 140, Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = 20 })
        root?.addView(btnNext, FrameLayout.LayoutParams(140, 140, Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = 20 })

        // Dismissing stops the highlight loop and clears dialog, so the next showLyrics builds a
        // new window rather than reusing a closed one.
        dialog?.setOnDismissListener { stopSync(); dialog = null }
        dialog?.show()
        // The UI is built after show, using the ticket taken at the start of this call.
        buildUi(song, searchId)
    }

    /**
     * Does nothing unless the dialog is visible, so it can be called on every track change without
     * opening the dialog.
     */
    fun updateIfShowing(song: MusicFile) {
        if (dialog?.isShowing == true) {
            showLyrics(song)
        }
    }

    /**
     * Null or blank input gives "Desconocido". A fixed set of multi-character sequences is first
     * replaced with single punctuation, the longer ones first. If a replacement character (U+FFFD)
     * remains and every other character is Latin-1, the text is re-read as UTF-8 from its
     * ISO-8859-1 bytes, and that version is kept only if it has no U+FFFD.
     */
    private fun fixEncoding(texto: String?): String {
        if (texto.isNullOrBlank()) return "Desconocido"
        var r = texto
            .replace("â€™", "'").replace("â€tm", "'").replace("â€˜", "'").replace("\u00E2\u20AC\u201D", "-").replace("â€", "'")
        if (r.contains("\uFFFD") && r.all { it <= '\u00FF' || it == '\uFFFD' }) {
            try {
                val intento = String(r.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                if (!intento.contains("\uFFFD")) r = intento
            } catch (e: Exception) {}
        }
        // A second fixed list of two-character sequences is mapped to accented vowels and ñ. Any
        // U+FFFD or question mark still left then becomes an apostrophe before trimming.
        r = r.replace("Ã¡", "á").replace("Ã©", "é").replace("\u00C3\u00AD", "í").replace("Ã³", "ó").replace("Ãº", "ú").replace("Ã±", "ñ")
            .replace("Ã\u0081", "Á").replace("Ã‰", "É").replace("Ã\u008D", "Í").replace("Ã“", "Ó").replace("Ãš", "Ú").replace("Ã‘", "Ñ")
        return r.replace("\uFFFD", "'").replace("?", "'").trim()
    }

    /**
     * Builds the header (title, source badge, delete and close buttons) into contentLayout, then
     * renders allResults directly or shows a spinner while a thread loads. myTicket is the
     * searchId the result must still match when it arrives.
     */
    private fun buildUi(song: MusicFile, myTicket: Int) {
        Log.i("ALESSA_INFO", "1. Iniciando UI. Ticket: $myTicket")
        val header = LinearLayout(context).apply {
            setPadding(40, 60, 40, 20)
            gravity = Gravity.CENTER_VERTICAL
        }

        val titleContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the title column take all the space left, pushing the
            // two buttons to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }

        titleContainer.addView(TextView(context).apply {
            text = fixEncoding(song.title); setTextColor(Color.WHITE); textSize = 18f; setTypeface(null, android.graphics.Typeface.BOLD)
        })

        val tvSourceBadge = TextView(context).apply {
            textSize = 11f; setPadding(15, 5, 15, 5); setTextColor(Color.WHITE)
            setTypeface(null, android.graphics.Typeface.BOLD); visibility = View.GONE
        }
        titleContainer.addView(tvSourceBadge)
        header.addView(titleContainer)

        // Deletes the file behind the shown result, clears memory state, and reloads. Because
        // allResults and the cache entry are empty, showLyrics treats it as a change and buildUi
        // starts a new search that falls through to the next source.
        val btnDelete = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_delete); setBackgroundColor(Color.TRANSPARENT)
            setColorFilter(Color.parseColor("#FF5252")); visibility = View.GONE
            setOnClickListener {
                val currentResult = allResults.getOrNull(currentResultIndex)
                if (currentResult?.source == "LOCAL") {
                    val lrcFile = File(song.path.substringBeforeLast(".") + ".lrc")
                    if (lrcFile.exists()) lrcFile.delete()
                } else if (currentResult?.source == "INTERNAL_CACHE") {
                    getCacheFile(song.path).delete()
                }
                lyricsCache.remove(song.path)
                allResults.clear()
                showLyrics(song)
            }
        }
        header.addView(btnDelete)

        header.addView(ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setBackgroundColor(Color.TRANSPARENT)
            setColorFilter(Color.WHITE)
            setOnClickListener { dialog?.dismiss() }
        })

        contentLayout?.addView(header)

        // Results already in memory are shown synchronously; the index may point at a candidate
        // chosen with the arrow buttons.
        if (allResults.isNotEmpty()) {
            applyResult(tvSourceBadge, btnDelete, allResults[currentResultIndex])
            showSyncedLyrics(song)
            return
        }

        val loadingLayout = LinearLayout(context).apply {
            setGravity(Gravity.CENTER); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(ProgressBar(context))
        }
        contentLayout?.addView(loadingLayout)

        // The loading view and header widgets are passed along so the main-thread callback can
        // update exactly the views built here.
        Thread { loadLyricsInBackground(song, myTicket, loadingLayout, tvSourceBadge, btnDelete) }.start()
    }

    /**
     * Puts the result's lines into lrcLines for showSyncedLyrics. For example, source ONLINE with
     * artist A and title T gives "☁ ONLINE | A - T". LOCAL results from findAllLrcInto carry the
     * song title, but those built in showLyrics have none and show only the label.
     */
    private fun applyResult(tvSourceBadge: TextView, btnDelete: ImageButton, result: LyricsResult) {
        lrcLines = result.lines.toMutableList()
        val sourceLabel = when(result.source) {
            "LOCAL" -> "💾 LOCAL"
            "INTERNAL_CACHE" -> "☁ ONLINE (CACHE)"
            else -> "☁ ONLINE"
        }
        tvSourceBadge.text = if (!result.webTitle.isNullOrEmpty()) "$sourceLabel | ${result.webArtist} - ${result.webTitle}" else sourceLabel
        tvSourceBadge.visibility = View.VISIBLE
        tvSourceBadge.background = GradientDrawable().apply {
            setColor(Color.parseColor(if (result.source == "LOCAL") "#4CAF50" else "#2196F3"))
            cornerRadius = 20f
        }
        // Only LOCAL results show the delete button; confirming is how other results become LOCAL.
        btnDelete.visibility = if (result.source == "LOCAL") View.VISIBLE else View.GONE
    }

    /**
     * If it wins the claim on the path, it searches itself. If not, it polls every 250 ms for up
     * to 15 000 ms (60 checks) for the other search to finish, then takes what it put in
     * lyricsCache. Either way it posts to the main looper, even with an empty list.
     */
    private fun loadLyricsInBackground(song: MusicFile, myTicket: Int, loadingLayout: LinearLayout, tvSourceBadge: TextView, btnDelete: ImageButton) {
        val results = mutableListOf<LyricsResult>()
        if (activeSearches.add(song.path)) {
            try {
                findAllLrcInto(song, results)
                // A copy is stored, so later changes to results do not reach the cache.
                if (results.isNotEmpty()) lyricsCache[song.path] = results.toList()
            } catch (e: Exception) { e.printStackTrace() } finally { activeSearches.remove(song.path) }
        } else {
            var waitedMs = 0
            while (activeSearches.contains(song.path) && waitedMs < 15000) { Thread.sleep(250); waitedMs += 250 }
            // If the other search found nothing or is still running after 15 s, results stay empty
            // and the no-lyrics message is shown.
            lyricsCache[song.path]?.let { results.addAll(it) }
        }
        Handler(Looper.getMainLooper()).post {
            showLoadedResults(myTicket, loadingLayout, results, song, tvSourceBadge, btnDelete)
        }
    }

    private fun showLoadedResults(myTicket: Int, loadingLayout: LinearLayout, results: MutableList<LyricsResult>, song: MusicFile, tvSourceBadge: TextView, btnDelete: ImageButton) {
        // A stale ticket means the user has moved on; the views passed in belong to a discarded
        // layout, so nothing is touched.
        if (myTicket != searchId) return
        contentLayout?.removeView(loadingLayout)
        // Drops candidates with no lines, e.g. an online entry whose synced text had no parsable
        // timestamps.
        val filtered = results.filter { it.lines.isNotEmpty() }.toMutableList()
        if (filtered.isNotEmpty()) {
            allResults = filtered
            currentResultIndex = 0
            applyResult(tvSourceBadge, btnDelete, allResults[currentResultIndex])
            showSyncedLyrics(song)
        } else {
            showNoLyricsMessage(song)
        }
    }

    /**
     * Tries sources in order and returns after the first that adds anything: the .lrc file
     * (lowercase extension preferred), then the JSON cache, then an online search whose results
     * are also saved to the cache.
     */
    private fun findAllLrcInto(song: MusicFile, target: MutableList<LyricsResult>) {
        val path = song.path
        val mp3File = File(path)
        val folder = mp3File.parentFile
        val baseName = mp3File.nameWithoutExtension
        Log.i("ALESSA_INFO", "🔍 Buscando local para: $baseName")
        val lrcLow = File(folder, "$baseName.lrc")
        val lrcUpp = File(folder, "$baseName.LRC")
        val finalLrc = if (lrcLow.exists()) lrcLow else if (lrcUpp.exists()) lrcUpp else null
        if (finalLrc != null) {
            val content = finalLrc.readText().trim()
            // A file holding only "null", "[]" or nothing is deleted. A file with text but no
            // timestamps fails parseLrc and is kept, and the search moves on to the cache.
            if (content != "null" && content.isNotEmpty() && content != "[]") {
                val lines = parseLrc(content)
                if (lines.isNotEmpty()) {
                    Log.i("ALESSA_INFO", "✅ Archivo físico encontrado: ${finalLrc.name}")
                    target.add(LyricsResult(lines, "LOCAL", song.title, song.artist)); return
                }
            } else finalLrc.delete()
        }
        val cacheFile = getCacheFile(song.path)
        if (cacheFile.exists()) {
            Log.i("ALESSA_INFO", "📦 Leyendo caché JSON...")
            try {
                // Entries with no lines are skipped. If no entry yields lines, or the JSON cannot
                // be read, the cache file is deleted and the search goes online.
                val jsonArray = JSONArray(cacheFile.readText())
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val lines = mutableListOf<LrcLine>()
                    val lArray = obj.getJSONArray("lines")
                    for (j in 0 until lArray.length()) {
                        val lObj = lArray.getJSONObject(j)
                        lines.add(LrcLine(lObj.getLong("t"), lObj.getString("s")))
                    }
                    if (lines.isNotEmpty()) {
                        target.add(LyricsResult(lines, "INTERNAL_CACHE", obj.optString("webTitle"), obj.optString("webArtist")))
                    }
                }
                if (target.isNotEmpty()) return
                else cacheFile.delete()
            } catch (e: Exception) { cacheFile.delete() }
        }
        Log.w("ALESSA_INFO", "🌐 Nada local. Buscando online...")
        // Artist and title are each normalized; searchOnlineAll normalizes the joined query again
        // before encoding it.
        val query = "${normalize(song.artist)} ${normalize(song.title)}"
        val onlineResults = searchOnlineAll(query, lrcLow, song)
        if (onlineResults.isNotEmpty()) {
            Log.i("ALESSA_INFO", "☁️ Encontradas ${onlineResults.size} letras online")
            target.addAll(onlineResults)
            saveToInternalCache(song.path, onlineResults)
        } else Log.e("ALESSA_INFO", "❌ No se encontró nada online para: $query")
    }

    /**
     * Makes up to two requests to the lyrics search endpoint and returns as soon as one request
     * yields at least one result. After a first attempt with an error status or empty body it
     * waits 1 s; after an exception it waits 1.5 s. After the second attempt it prints the last
     * exception and returns what it has, possibly empty.
     */
    private fun searchOnlineAll(query: String, lrcFile: File, song: MusicFile? = null): List<LyricsResult> {
        val results = mutableListOf<LyricsResult>()
        var lastEx: Exception? = null
        repeat(2) { attempt ->
            try {
                val url = "${System.getProperty("lrclib.url", "https://lrclib.net")}/api/search?q=${URLEncoder.encode(normalize(query), "UTF-8")}"
                val request = Request.Builder().url(url).build()
                client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string()
                    if (response.isSuccessful && bodyString != "[]" && !bodyString.isNullOrEmpty()) {
                        val jsonArray = JSONArray(bodyString)
                        for (i in 0 until jsonArray.length()) {
                            val item = jsonArray.getJSONObject(i)
                            // A JSON null reads as the text "null" through optString, so it counts
                            // as empty here.
                            val synced = if (item.isNull("syncedLyrics")) "" else item.optString("syncedLyrics", "")
                            val plain = if (item.isNull("plainLyrics")) "" else item.optString("plainLyrics", "")
                            val webTitle = item.optString("trackName", "Desconocido"); val webArtist = item.optString("artistName", "Desconocido")
                            // Per item, synced lyrics are preferred and plain lyrics are used only
                            // when synced is empty. Items with neither are skipped.
                            if (synced.isNotEmpty()) {
                                val r = LyricsResult(parseLrc(synced), "ONLINE", webTitle, webArtist)
                                // Duplicates are found by comparing whole line lists (data-class
                                // equality), so two items with identical lyrics but different
                                // names keep only the first.
                                if (results.none { it.lines == r.lines }) results.add(r)
                            } else if (plain.isNotEmpty()) {
                                val r = LyricsResult(parseOrPlain(plain), "ONLINE", webTitle, webArtist)
                                if (results.none { it.lines == r.lines }) results.add(r)
                            }
                        }
                        if (results.isNotEmpty()) return results
                    } else if (attempt == 0) {
                        Thread.sleep(1000)
                    }
                }
            } catch (e: Exception) {
                lastEx = e
                if (attempt == 0) {
                    try { Thread.sleep(1500) } catch (e2: Exception) {}
                }
            }
        }
        lastEx?.printStackTrace(); return results
    }

    /**
     * Removes parenthesised and bracketed parts, everything after " - ", and everything from the
     * word "feat", then turns & into "and", strips the listed punctuation, and collapses spaces. For
     * example, "Love & Hate (Live) feat. X" becomes "Love and Hate".
     */
    private fun normalize(text: String): String = text.replace(parenRegex, "").replace(bracketRegex, "").replace(dashRegex, "").replace(featRegex, "").replace("&", "and").replace(specialCharRegex, "").replace(spacesRegex, " ").trim()
    /**
     * Takes the first [m:ss], [m:ss.f] or [m:ss:fff] tag on each line and skips lines without one.
     * The fraction is padded to milliseconds, so [01:02.5] gives 60000 + 2000 + 500 = 62500 ms and
     * [00:10.123] gives 10123. The sort keeps lines with equal times in file order.
     */
    private fun parseLrc(content: String): List<LrcLine> {
        val lines = mutableListOf<LrcLine>(); val regex = """\[(\d{1,2}):(\d{2})(?:[.:](\d{1,3}))?](.*)""".toRegex()
        content.lines().forEach { line ->
            val m = regex.find(line) ?: return@forEach
            val ms = m.groupValues[1].toLong() * 60000 + m.groupValues[2].toLong() * 1000 + if (m.groupValues[3].isNotEmpty()) m.groupValues[3].padEnd(3, '0').take(3).toLong() else 0L
            lines.add(LrcLine(ms, m.groupValues[4].trim()))
        }
        return lines.sortedBy { it.timeMs }
    }
    /**
     * Falls back to untimed lines only when no line has a timestamp. Text is passed through
     * fixEncoding, blank lines are dropped, and each remaining line gets time -1.
     */
    private fun parseOrPlain(content: String): List<LrcLine> { val parsed = parseLrc(content); if (parsed.isNotEmpty()) return parsed; return fixEncoding(content).lines().filter { it.isNotBlank() }.map { LrcLine(-1, it) } }

    /**
     * Adds one TextView per line. Untimed lyrics are drawn white and get no highlight loop; timed
     * ones start dimmed and are highlighted as playback moves.
     */
    private fun showSyncedLyrics(song: MusicFile) {
        val scrollView = ScrollView(context).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) }
        val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 120) }
        val isPlain = lrcLines.isNotEmpty() && lrcLines[0].timeMs == -1L
        val views = lrcLines.map { line ->
            TextView(context).apply {
                // Empty lines, such as instrumental gaps in timed lyrics, show a dotted
                // placeholder so the row still has height to scroll to.
                text = line.text.ifEmpty { "• • •" }; setTextColor(if (isPlain) Color.WHITE else Color.parseColor("#77FFFFFF"))
                textSize = 20f; gravity = Gravity.CENTER; setPadding(20, 25, 20, 25); container.addView(this)
            }
        }
        scrollView.addView(container)
        val btnRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(0, 8, 0, 8) }
        // Toggles a per-path flag in the "LyricsConfirmed" preferences. Confirming a result that
        // is not LOCAL also writes it as the lowercase .lrc file and deletes the JSON cache, and
        // the reload then finds it as LOCAL. Unconfirming only clears the flag.
        btnRow.addView(Button(context).apply {
            val prefs = context.getSharedPreferences("LyricsConfirmed", Context.MODE_PRIVATE)
            val yaConfirmada = prefs.getBoolean(song.path, false)
            text = if (yaConfirmada) "✅ Confirmada" else "☑ Confirmar"
            setTextColor(if (yaConfirmada) Color.parseColor("#4CAF50") else Color.LTGRAY)
            background = null
            setOnClickListener {
                val nuevoEstado = !context.getSharedPreferences("LyricsConfirmed", Context.MODE_PRIVATE).getBoolean(song.path, false)
                if (nuevoEstado) {
                    val currentResult = allResults.getOrNull(currentResultIndex)
                    if (currentResult != null && currentResult.source != "LOCAL") {
                        val lrcFile = File(song.path.substringBeforeLast(".") + ".lrc")
                        // 62530 ms gives [01:02.53]: minutes 62530/60000 = 1, seconds 2530/1000 =
                        // 2, hundredths 530/10 = 53. An untimed line (-1) is written as plain text,
                        // so it reads back as untimed. A failed write leaves it unconfirmed.
                        val textToSave = currentResult.lines.joinToString("\n") { line -> if (line.timeMs < 0) line.text else String.format(Locale.US, "[%02d:%02d.%02d]%s", line.timeMs / 60000, (line.timeMs % 60000) / 1000, (line.timeMs % 1000) / 10, line.text) }
                        try { lrcFile.writeText(textToSave); getCacheFile(song.path).delete() } catch(e: Exception) { e.printStackTrace(); return@setOnClickListener }
                    }
                }
                context.getSharedPreferences("LyricsConfirmed", Context.MODE_PRIVATE).edit().putBoolean(song.path, nuevoEstado).apply()
                lyricsCache.remove(song.path); allResults.clear(); showLyrics(song)
            }
        })
        // A disabled button used as a counter, e.g. "2/3".
        btnRow.addView(Button(context).apply { text = "${currentResultIndex + 1}/${allResults.size}"; setTextColor(Color.WHITE); background = null; isEnabled = false })
        if (allResults.size > 1) {
            // The arrows wrap: with 3 results, back from index 0 goes to 2 and forward from 2 goes
            // to 0. The rebuild keeps the current searchId, and because allResults is not empty it
            // renders without a new search.
            btnRow.addView(Button(context).apply { text = "⏮"; setTextColor(Color.WHITE); setOnClickListener { stopSync(); currentResultIndex = if (currentResultIndex - 1 < 0) allResults.size - 1 else currentResultIndex - 1; contentLayout?.removeAllViews(); buildUi(song, searchId) } })
            btnRow.addView(Button(context).apply { text = "⏭"; setTextColor(Color.WHITE); setOnClickListener { stopSync(); currentResultIndex = (currentResultIndex + 1) % allResults.size; contentLayout?.removeAllViews(); buildUi(song, searchId) } })
        }
        contentLayout?.addView(btnRow); contentLayout?.addView(scrollView)
        // Anuncio en la parte inferior de la letra
        val bannerAd = com.startapp.sdk.ads.banner.Banner(context)
        val adParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER_HORIZONTAL }
        // A banner ad view is appended below the lyrics area.
        contentLayout?.addView(bannerAd, adParams)

        // Untimed lyrics have nothing to follow, so no loop is started.
        if (isPlain) return

        // Every 250 ms it reads the stream position and highlights the last line whose time is at
        // or before it. With times 0, 5000 and 9000 and position 6200, index 1 is chosen. Before
        // the first timestamp the index is -1 and nothing changes.
        syncHandler = Handler(Looper.getMainLooper())
        syncRunnable = object : Runnable {
            override fun run() {
                val pos = musicService.getCurrentStreamPosition()
                val idx = lrcLines.indexOfLast { it.timeMs <= pos }
                if (idx != currentHighlight && idx in views.indices) {
                    if (currentHighlight in views.indices) {
                        views[currentHighlight].setTextColor(Color.parseColor("#77FFFFFF"))
                        views[currentHighlight].textSize = 20f; views[currentHighlight].setTypeface(null, android.graphics.Typeface.NORMAL)
                    }
                    currentHighlight = idx; views[idx].setTextColor(Color.WHITE)
                    views[idx].textSize = 24f; views[idx].setTypeface(null, android.graphics.Typeface.BOLD)
                    // Posting defers the scroll until the scroll view has laid out, so top and
                    // height are real; the target puts the line near the vertical middle.
                    scrollView.post { scrollView.smoothScrollTo(0, views[idx].top - scrollView.height / 2) }
                }
                // The loop keeps reposting itself. stopSync clears syncHandler, so a run already
                // in progress cannot schedule another.
                syncHandler?.postDelayed(this, 250)
            }
        }
        syncHandler?.post(syncRunnable!!)
    }

    /**
     * Shown when no source yielded lines. It tells the user which .lrc path would be picked up and
     * offers a retry or a web search.
     */
    private fun showNoLyricsMessage(song: MusicFile) {
        // If the song has no parent folder, a fixed Spanish phrase is shown instead of a path.
        val mp3File = File(song.path); val lrcFileName = mp3File.nameWithoutExtension + ".lrc"; val folder = mp3File.parent ?: "la misma carpeta"
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(48, 64, 48, 64); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(TextView(context).apply { text = "🎵"; textSize = 48f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 24) })
            addView(TextView(context).apply { text = "No se encontró letra para esta canción"; setTextColor(Color.WHITE); textSize = 18f; setTypeface(null, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, 0, 0, 32) })
            addView(TextView(context).apply { text = "Para añadirla manualmente, coloca un archivo .lrc con el mismo nombre en la misma carpeta:"; setTextColor(Color.LTGRAY); textSize = 14f; gravity = Gravity.CENTER; setPadding(0, 0, 0, 16) })
            addView(TextView(context).apply { text = "$folder/\n$lrcFileName"; setTextColor(Color.parseColor("#FF4081")); textSize = 13f; setTypeface(null, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, 0, 0, 32) })
            addView(Button(context).apply {
                text = "🔄 REINTENTAR BÚSQUEDA"; setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2196F3"))
                // Retry also drops the path's claim, so a new search starts even if a prefetch
                // thread is still running. Clearing currentSongPath makes showLyrics treat it as a
                // change.
                setOnClickListener { activeSearches.remove(song.path); lyricsCache.remove(song.path); getCacheFile(song.path).delete(); allResults.clear(); currentSongPath = null; searchId++; showLyrics(song) }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 20 }
            })
            addView(Button(context).apply {
                text = "BUSCAR EN NAVEGADOR"; setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(Color.parseColor("#455A64"))
                // Opens a web search for the artist, title and "lrc" in whatever app handles the
                // view intent.
                setOnClickListener { val url = "https://www.google.com/search?q=${URLEncoder.encode("${song.artist} ${song.title} lrc", "UTF-8")}"; context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 40 }
            })
            addView(TextView(context).apply { text = "Puedes descargar archivos .lrc desde sitios como lrclib.net o megalobiz.com"; setTextColor(Color.GRAY); textSize = 12f; gravity = Gravity.CENTER })
        }
        contentLayout?.addView(container)
        // Anuncio en la parte inferior
        val bannerAd = com.startapp.sdk.ads.banner.Banner(context)
        val adParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER_HORIZONTAL }
        // The same banner ad view is appended below the message.
        contentLayout?.addView(bannerAd, adParams)
    }

    /**
     * Removes the pending callback and clears the handler so the loop cannot repost. It also
     * resets the highlight and lines so the next showSyncedLyrics starts from no highlighted view.
     */
    private fun stopSync() { syncRunnable?.let { syncHandler?.removeCallbacks(it) }; syncHandler = null; syncRunnable = null; currentHighlight = -1; lrcLines = emptyList() }
}
