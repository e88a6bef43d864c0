/*
 * Runs a bound, foreground Android media service that loads the audio library from MediaStore,
 * plays songs through one reused MediaPlayer and mirrors every change to a UI broadcast, a media
 * notification, a MediaSession and two home-screen widgets. Session callbacks, notification and
 * widget intents (through onStartCommand), and the player's completion and error listeners all end
 * in playSong, resumeSong or pauseSong. playNext and playPrev pick the next index from repeat
 * mode, a back/forward history and a shuffle order. All of these hold indices into musicList, so
 * each replacement of the list rebuilds them. Playback state, play counts, listening time and
 * playlists live in SharedPreferences, and onCreate restores the last song, paused at its saved
 * time.
 */
package com.example.alessamusicplayer

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.RemoteViews

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.text.Charsets

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.json.JSONArray

/**
 * The service is its own audio focus listener: requestAudioFocus passes this, so focus changes
 * arrive in onAudioFocusChange below.
 */
class MusicService : Service(), AudioManager.OnAudioFocusChangeListener {
    private val binder = MusicBinder()
    /**
     * One player instance serves every song. playSong creates it on first use and resets it for
     * each later song, and onDestroy releases it. Null means no song has been loaded yet.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * currentPosition, playedHistory, forwardHistory, shuffleOrders and nextShuffleIndex all hold
     * indices into this list. They only stay meaningful while the list keeps its order, which is
     * why every full replacement below clears or rebuilds them.
     */
    var musicList = ArrayList<MusicFile>()

    /**
     * Index of the loaded song in musicList. playSong clamps it into range, and
     * currentPositionStatic is updated next to it each time.
     */
    var currentPosition = 0
    var isShuffle = false
    /**
     * Set on a transient focus loss only if music was playing then. It is read and cleared on the
     * next focus gain to decide whether to resume.
     */
    private var playOnFocusGain = false
    /**
     * One of the SHUFFLE_MODE_* values. It picks the weighting in generateNextShuffle and matters
     * only while isShuffle is true.
     */
    var shuffleMode = 0
    /**
     * Cycled 0, 1, 2 by ACTION_REPEAT. Value 1 makes playNext, getNextSongTitle and the lyrics
     * prefetch keep the current song. The widget shows a distinct icon for each value.
     */
    var repeatMode = 0
    var rtcManager: WebRTCManager? = null
    var isBroadcasting = false
    private lateinit var audioManager: AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    var bassBoost: BassBoost? = null
    var equalizer: Equalizer? = null
    /**
     * Indices of songs played, oldest first. The last entry is the current song once playSong has
     * added it.
     */
    var playedHistory = ArrayList<Int>()
    /**
     * Stack of songs that playPrev stepped back over. playNext pops its last entry first, and
     * playSong with addToHistory clears it.
     */
    var forwardHistory = ArrayList<Int>()
    /**
     * A permutation of musicList indices. shufflePos is the slot of the current song in it, and
     * nextShuffleIndex caches the following entry, or -1 when there is none.
     */
    var shuffleOrders = ArrayList<Int>()
    var shufflePos = 0
    var nextShuffleIndex = -1
    var lyricsHelper: LyricsHelper? = null
    private val playbackHandler = Handler(Looper.getMainLooper())
    /**
     * At most one pending play-count task exists: schedulePlayCountTask cancels the old one before
     * posting, and the task clears this field when it runs.
     */
    private var pendingPlayCountRunnable: Runnable? = null
    private var currentPlayCountPath = ""
    private val statsHandler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds of playback counted by statsRunnable and not yet added to the stored totals.
     * commitStatsToDisk zeroes it after writing, and getStats adds it on top of the stored values.
     */
    @Volatile private var unsavedTimeMs = 0L
    private lateinit var mediaSession: MediaSession
    private var libraryObserver: ContentObserver? = null

    /**
     * Pauses when the system reports audio becoming noisy, as when headphones are unplugged. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private val noisyReceiver = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) pauseSong() }
    }

    companion object {
        /**
         * Companion copies written next to the instance fields. musicListStatic is usually the
         * same list object as musicList, but moveSongFile stores a separate copy.
         */
        var currentPositionStatic = -1
        var musicListStatic = ArrayList<MusicFile>()
        const val ACTION_UPDATE_UI = "com.example.alessamusicplayer.UPDATE_UI"
        const val PREFS_STATS = "MusicStats"; const val PREFS_PLAYLISTS = "UserPlaylists"
        const val KEY_TIME_TODAY = "time_today"; const val KEY_TIME_MONTH = "time_month"
        const val KEY_TIME_TOTAL = "time_total"; const val KEY_LAST_UPDATE = "last_stats_update"
        /**
         * Shuffle modes in the order cycleShuffleMode walks them. FORGOTTEN must stay the highest,
         * because cycleShuffleMode turns shuffle off after it.
         */
        const val SHUFFLE_MODE_NORMAL = 0; const val SHUFFLE_MODE_SMART = 1; const val SHUFFLE_MODE_FORGOTTEN = 2
        const val CHANNEL_ID = "MusicChannel"
        /**
         * Intent actions handled in onStartCommand. The notification and widget PendingIntents
         * send them back to this service.
         */
        const val ACTION_BROADCAST = "ACTION_BROADCAST"
        const val ACTION_PLAY = "ACTION_PLAY"
        const val ACTION_NEXT = "ACTION_NEXT"
        const val ACTION_PREV = "ACTION_PREV"
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * The session and notification channel are set up before the first showNotification, so
     * startForeground runs at once. The library load and player restore then happen off the main
     * thread.
     */
    override fun onCreate() {
        super.onCreate()
        lyricsHelper = LyricsHelper(this.applicationContext, this)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mediaSession = MediaSession(this, "AlessaMusicSession").apply {
            isActive = true
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = resumeSong()
                override fun onPause() = pauseSong()
                override fun onSkipToNext() = playNext()
                override fun onSkipToPrevious() = playPrev()
                override fun onSeekTo(pos: Long) {
                    seekTo(pos.toInt())
                    updateMediaSessionState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, pos)
                }
            })
        }
        createNotificationChannel()
        // Makes the service foreground with a placeholder text before the library query, which can
        // take a while.
        showNotification("Alessa Music", "Cargando biblioteca...", false, null)

        // Querying MediaStore runs on this worker thread. The MediaPlayer is built on the main
        // thread through the posted block, the same thread its listeners and the handlers use.
        Thread {
            try {
                musicList = getAllAudioFiles()
                musicListStatic = musicList
                if (musicList.isNotEmpty()) {
                    val prefs = getSharedPreferences("MusicAppState", Context.MODE_PRIVATE)
                    val lastPath = prefs.getString("lastPath", "")
                    val lastTime = prefs.getInt("lastTime", 0)
                    isShuffle = prefs.getBoolean("isShuffle", false)
                    shuffleMode = prefs.getInt("shuffleMode", 0)
                    repeatMode = prefs.getInt("repeatMode", 0)

                    val savedOrders = prefs.getString("shuffleOrders", "") ?: ""
                    // Saved lists are comma-joined integers. mapNotNull drops anything that fails
                    // to parse, so "3,x,5" restores as [3, 5].
                    if (savedOrders.isNotEmpty()) shuffleOrders = ArrayList(savedOrders.split(",").mapNotNull { it.toIntOrNull() })
                    val savedHistory = prefs.getString("playedHistory", "") ?: ""
                    if (savedHistory.isNotEmpty()) playedHistory = ArrayList(savedHistory.split(",").mapNotNull { it.toIntOrNull() })
                    shufflePos = prefs.getInt("shufflePos", 0)

                    // The song is found again by path, since indices can shift between runs. If
                    // the saved path is gone the first song is used.
                    var savedIndex = musicList.indexOfFirst { it.path == lastPath }
                    if (savedIndex == -1) savedIndex = 0
                    currentPosition = savedIndex; currentPositionStatic = currentPosition

                    // With a saved order, the next index is the entry after shufflePos, wrapping
                    // around. For example, shufflePos 4 in an order of size 5 gives entry 0.
                    if (isShuffle && shuffleOrders.isEmpty()) generateNextShuffle()
                    else if (isShuffle && shuffleOrders.isNotEmpty()) nextShuffleIndex = shuffleOrders[(shufflePos + 1) % shuffleOrders.size]

                    val song = musicList[currentPosition]
                    val art = getAlbumArt(song.albumId)
                    Handler(Looper.getMainLooper()).post {
                        try {
                            // The player is prepared synchronously and seeked to the saved time
                            // but not started, and no audio focus is requested until the user
                            // resumes.
                            mediaPlayer = MediaPlayer().apply {
                                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                                setOnCompletionListener { playNext() }
                                setDataSource(applicationContext, Uri.parse(song.path))
                                prepare()
                                seekTo(lastTime)
                            }
                            initAudioEffects(mediaPlayer!!.audioSessionId)
                            updateUI(song.title, song.artist, false)
                            showNotification(song.title, song.artist, false, art)
                            actualizarWidgets()
                            updateMediaSessionMetadata(song, art)
                            // A paused state with its actions lets a headset's play button start
                            // the restored song.
                            updateMediaSessionState(PlaybackState.STATE_PAUSED, lastTime.toLong())
                        } catch (e: Exception) { Log.e("MusicService", "Error restore", e) }
                    }
                }
            } catch (e: Exception) { Log.e("MusicService", "Error init", e) }
        }.start()

        // The broadcast manager is created once here and stopped in onDestroy.
        rtcManager = WebRTCManager(this)
        // The observer is kept so that onDestroy can unregister it.
        contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, object : ContentObserver(
            Handler(Looper.getMainLooper())
        ) {
            override fun onChange(selfChange: Boolean) {
                // Only a change in song count replaces the list. An edit that keeps the count the
                // same leaves musicList as it is.
                Thread { val newList = getAllAudioFiles()
                    if (newList.size != musicList.size) { val path = musicList.getOrNull(currentPosition)?.path; musicList = newList; musicListStatic = musicList
                        // Indices shift when songs come or go, so the current song is found again by
                        // its path and the index-based history and shuffle order are built again.
                        currentPosition = newList.indexOfFirst { it.path == path }.coerceAtLeast(0); currentPositionStatic = currentPosition
                        // Widgets are redrawn on the main thread through playbackHandler, because
                        // this block runs on the worker thread.
                        playedHistory.clear(); forwardHistory.clear(); if (isShuffle) generateNextShuffle(); playbackHandler.post { actualizarWidgets() }
                        sendBroadcast(Intent("ALESSA_REFRESH_LIBRARY").setPackage(packageName)) } }.start()
            }
        }.also { libraryObserver = it })
        // The one-second stats tick starts here and keeps running until stopStatsTracking in
        // onDestroy. It only counts while isPlaying.
        startStatsTracking()
        registerReceiver(
            noisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        )
    }

    /**
     * Closing the app from recents saves state and time, pauses, drops the notification and stops
     * the service. Any exception in these steps is swallowed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        try { saveCurrentState(); commitStatsToDisk(); if (mediaPlayer?.isPlaying == true) mediaPlayer?.pause(); stopForeground(true); stopSelf() } catch (e: Exception) {}
    }

    /**
     * Any exception from the player, such as calling it in a released or unprepared state, reads
     * as not playing.
     */
    val isPlaying: Boolean get() = try { mediaPlayer?.isPlaying == true } catch (e: Exception) { false }

    /**
     * Loads and starts the song at position through prepareAsync. Nothing changes if the list is
     * empty or audio focus is refused. The UI, notification and widgets are drawn twice: first as
     * paused while preparing, then as playing from the prepared listener.
     */
    fun playSong(position: Int, addToHistory: Boolean = true) {
        if (musicList.isEmpty()) return
        if (!requestAudioFocus()) return
        cancelPlayCountTask()
        currentPosition = position.coerceIn(0, musicList.size - 1)
        currentPositionStatic = currentPosition
        // A fresh choice clears the forward stack. It is appended to playedHistory unless it is
        // already the last entry, so with [2, 5], playing 5 again keeps [2, 5].
        if (addToHistory) { forwardHistory.clear(); if (playedHistory.isEmpty() || playedHistory.last() != currentPosition) playedHistory.add(currentPosition) }
        val song = musicList[currentPosition]
        val art = getAlbumArt(song.albumId)
        updateUI(song.title, song.artist, false)
        showNotification(song.title, song.artist, false, art)
        updateMediaSessionMetadata(song, art)
        actualizarWidgets()
        try {
            // A reset returns the existing player to the idle state, so setDataSource below can be
            // called again on it.
            if (mediaPlayer == null) mediaPlayer = MediaPlayer().apply { setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()) } else mediaPlayer?.reset()
            mediaPlayer?.apply {
                // A playback error moves on to the next song. Returning true marks the error
                // handled, so MediaPlayer does not also call the completion listener for it.
                setOnErrorListener { _, _, _ -> playNext(); true }
                setOnCompletionListener { playNext() }
                setOnPreparedListener {
                    start(); initAudioEffects(it.audioSessionId); updateUI(song.title, song.artist, true)
                    showNotification(song.title, song.artist, true, art)
                    updateMediaSessionState(PlaybackState.STATE_PLAYING, 0)
                    actualizarWidgets(); lyricsHelper?.updateIfShowing(song); schedulePlayCountTask(song.path)
                    saveCurrentState()

                    // Picks the song expected after this one so its lyrics can be fetched early.
                    // Repeat-one keeps the same song; shuffle uses nextShuffleIndex when it is in
                    // range; otherwise it takes the next index with wraparound, so index 9 of 10
                    // songs is followed by 0.
                    val nextSong = if (repeatMode == 1) musicList[this@MusicService.currentPosition]
                    else if (isShuffle) { if (nextShuffleIndex >= 0 && nextShuffleIndex < musicList.size) musicList[nextShuffleIndex] else musicList[(this@MusicService.currentPosition + 1) % musicList.size] }
                    else musicList[(this@MusicService.currentPosition + 1) % musicList.size]
                    lyricsHelper?.prepareNextLyrics(nextSong)
                }
                setDataSource(applicationContext, Uri.parse(song.path))
                // prepareAsync returns at once. Playback, effects, state saving and the play-count
                // timer all start in the prepared listener above.
                prepareAsync()
            }
        } catch (e: Exception) { Log.e("MusicService", "Error playSong", e) }
    }

    /**
     * Acts only while playing. It saves the position, cancels the play-count timer so a paused
     * song is not counted, flushes listening time and redraws every surface as paused.
     */
    fun pauseSong() { try { if (isPlaying) { mediaPlayer?.pause(); saveCurrentState()
        if (isBroadcasting) rtcManager?.pauseStreaming(); cancelPlayCountTask(); commitStatsToDisk()
        val song = musicList[currentPosition]; val art = getAlbumArt(song.albumId); updateMediaSessionState(PlaybackState.STATE_PAUSED, mediaPlayer?.currentPosition?.toLong() ?: 0)
        showNotification(song.title, song.artist, false, art); updateUI(song.title, song.artist, false); actualizarWidgets() } } catch (e: Exception) {} }

    /**
     * With a loaded, paused player it restarts after gaining focus and starts a new 30-second
     * play-count wait. With no player it loads the current song through playSong. Any exception
     * also falls back to playSong, which restarts the song from the beginning.
     */
    fun resumeSong() { try { if (mediaPlayer != null && !isPlaying) { if (!requestAudioFocus()) return; mediaPlayer?.start()
        if (isBroadcasting) rtcManager?.resumeStreaming(); schedulePlayCountTask(musicList[currentPosition].path)
        val song = musicList[currentPosition]; val art = getAlbumArt(song.albumId); updateMediaSessionState(PlaybackState.STATE_PLAYING, mediaPlayer?.currentPosition?.toLong() ?: 0)
        showNotification(song.title, song.artist, true, art); updateUI(song.title, song.artist, true); actualizarWidgets() } else if (mediaPlayer == null && musicList.isNotEmpty()) playSong(currentPosition) } catch (e: Exception) { playSong(currentPosition) } }

    /**
     * Picks the following song by these rules in order: repeat-one, pending forward history,
     * shuffle order, then plain sequence.
     */
    fun playNext() {
        if (musicList.isEmpty()) return

        // Guardar el tiempo acumulado antes de pasar a la siguiente canción
        commitStatsToDisk()

        // Repeat-one replays the same index without touching either history.
        if (repeatMode == 1) { playSong(currentPosition, false); return }
        // forwardHistory holds songs stepped back over by playPrev. Going forward replays them
        // newest first before any shuffle or sequential step; each goes back into playedHistory
        // without clearing the rest of forwardHistory.
        if (forwardHistory.isNotEmpty()) { currentPosition = forwardHistory.removeAt(forwardHistory.size - 1); playedHistory.add(currentPosition); playSong(currentPosition, false); lyricsHelper?.updateIfShowing(musicList[currentPosition]); return }
        // Advances one slot in the shuffle order and caches the slot after it, both wrapping. With
        // order [4, 1, 3, 0, 2] and shufflePos 0, the song becomes 1, shufflePos 1, and
        // nextShuffleIndex 3.
        if (isShuffle) { if (shuffleOrders.isEmpty()) generateNextShuffle(); shufflePos = (shufflePos + 1) % shuffleOrders.size; currentPosition = shuffleOrders[shufflePos]; nextShuffleIndex = shuffleOrders[(shufflePos + 1) % shuffleOrders.size] }
        else { currentPosition = (currentPosition + 1) % musicList.size }
        // The true flag records the new song in playedHistory and clears forwardHistory.
        playSong(currentPosition, true); actualizarWidgets()
    }

    /**
     * Goes back a song, or restarts the current one when more than five seconds of it have played.
     */
    fun playPrev() {
        if (musicList.isEmpty()) return
        // Past 5000 ms the press only rewinds to the start. History and shuffle state stay
        // untouched.
        if (mediaPlayer != null && mediaPlayer!!.currentPosition > 5000) { seekTo(0); return }
        // Steps back through history. With playedHistory [2, 7, 4], the 4 moves onto
        // forwardHistory and song 7 plays without being added again. With one or no entries it
        // falls back to the previous index, wrapping 0 to the last song.
        if (playedHistory.size > 1) { forwardHistory.add(playedHistory.removeAt(playedHistory.size - 1)); currentPosition = playedHistory.last(); playSong(currentPosition, false); lyricsHelper?.updateIfShowing(musicList[currentPosition]) }
        else { currentPosition = if (currentPosition - 1 < 0) musicList.size - 1 else currentPosition - 1; playSong(currentPosition, true) }
        // Realigns the shuffle slot to wherever the chosen song sits in the order, so playNext
        // continues from there. If the song is not in the order, indexOf gives -1 and the next
        // index becomes the order's first entry.
        if (isShuffle && shuffleOrders.isNotEmpty()) { shufflePos = shuffleOrders.indexOf(currentPosition); nextShuffleIndex = shuffleOrders[(shufflePos + 1) % shuffleOrders.size] }
        actualizarWidgets()
    }

    /**
     * Also pushes the new position to the MediaSession, so lock-screen and headset controls show
     * the seek.
     */
    fun seekTo(pos: Int) { try { mediaPlayer?.seekTo(pos); updateMediaSessionState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, pos.toLong()) } catch (e: Exception) {} }
    /**
     * Current playback time in milliseconds, or 0 when there is no player or it throws.
     * getDuration follows the same rule.
     */
    fun getCurrentStreamPosition(): Int { return try { mediaPlayer?.currentPosition ?: 0 } catch (e: Exception) { 0 } }
    fun getDuration(): Int { return try { mediaPlayer?.duration ?: 0 } catch (e: Exception) { 0 } }
    /**
     * Reads the library again through a new query. Names that differ only by case or surrounding
     * spaces merge into one, shown with the spelling that has the most uppercase letters, so
     * "abba" and "ABBA" give "ABBA".
     */
    fun getArtists(): List<String> { val songs = getAllAudioFiles(); return songs.map { it.artist }.groupBy { it.lowercase().trim() }.map { group -> group.value.distinct().maxByOrNull { it.count { c -> c.isUpperCase() } } ?: group.key }.sortedWith(String.CASE_INSENSITIVE_ORDER) }
    fun getSongsByArtist(artistName: String): List<MusicFile> = getAllAudioFiles().filter { it.artist.equals(artistName, ignoreCase = true) }
    /**
     * Folders are the distinct parent directories of song paths. Paths with no parent are dropped.
     */
    fun getFolders(): List<String> = getAllAudioFiles().map { File(it.path).parent ?: "" }.distinct().filter { it.isNotEmpty() }.sorted()
    fun getSongsByFolder(folderName: String): List<MusicFile> = getAllAudioFiles().filter { (File(it.path).parent ?: "") == folderName }
    /**
     * Each playlist is one preferences key holding a JSON array of song paths. Creating an
     * existing name leaves its contents as they are.
     */
    fun createPlaylist(name: String) { val prefs = getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE); if (!prefs.contains(name)) prefs.edit().putString(name, JSONArray().toString()).apply() }
    fun deletePlaylist(name: String) { getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE).edit().remove(name).apply() }
    /**
     * Returns false when newName already exists, and that includes renaming to the same name. A
     * missing oldName produces an empty "[]" playlist under newName.
     */
    fun renamePlaylist(oldName: String, newName: String): Boolean { val prefs = getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE); if (prefs.contains(newName)) return false; val content = prefs.getString(oldName, "[]"); prefs.edit().putString(newName, content).remove(oldName).apply(); return true }
    /**
     * Adds the path only if the array does not hold it already, so repeated adds do not duplicate.
     */
    fun addSongToPlaylist(playlistName: String, songPath: String) { val prefs = getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE); val jsonArray = JSONArray(prefs.getString(playlistName, "[]")); var exists = false; for (i in 0 until jsonArray.length()) { if (jsonArray.getString(i) == songPath) { exists = true; break } }; if (!exists) { jsonArray.put(songPath); prefs.edit().putString(playlistName, jsonArray.toString()).apply() } }
    /**
     * Rebuilds the array without every occurrence of the path and keeps the order of the rest.
     */
    fun removeSongFromPlaylist(playlistName: String, songPath: String) { val prefs = getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE); val jsonArray = JSONArray(prefs.getString(playlistName, "[]")); val newArray = JSONArray(); for (i in 0 until jsonArray.length()) { if (jsonArray.getString(i) != songPath) newArray.put(jsonArray.getString(i)) }; prefs.edit().putString(playlistName, newArray.toString()).apply() }
    /**
     * Appends each new path once, in the given order, after the existing ones. Stored content that
     * fails to parse counts as an empty playlist and is replaced.
     */
    fun addSongsToPlaylist(playlistName: String, paths: List<String>) { val prefs = getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE); val jsonString = prefs.getString(playlistName, "[]") ?: "[]"; val currentList = ArrayList<String>(); try { val jsonArray = JSONArray(jsonString); for (i in 0 until jsonArray.length()) { currentList.add(jsonArray.getString(i)) } } catch(e: Exception) {}; for (path in paths) { if (!currentList.contains(path)) { currentList.add(path) } }; val finalArray = JSONArray(currentList); prefs.edit().putString(playlistName, finalArray.toString()).apply() }
    /**
     * Every String value in the playlist preferences is read as a JSON array of paths, keyed by
     * playlist name.
     */
    fun getPlaylists(): Map<String, List<String>> { val prefs = getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE); val result = HashMap<String, List<String>>(); val all = prefs.all; for ((key, value) in all.entries) { if (value is String) { val list = ArrayList<String>(); val json = JSONArray(value); for (i in 0 until json.length()) list.add(json.getString(i)); result[key] = list } }; return result }

    /**
     * Resolves stored paths against a fresh library scan, keeping playlist order. Paths that no
     * longer match a library song are skipped.
     */
    fun getSongsInPlaylist(playlistName: String): List<MusicFile> {
        val prefs = getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE); val paths = JSONArray(prefs.getString(playlistName, "[]")); val result = ArrayList<MusicFile>()
        val fullLibrary = getAllAudioFiles(); val masterMap = fullLibrary.associateBy { it.path }
        for (i in 0 until paths.length()) { val item = masterMap[paths.getString(i)]; if (item != null) result.add(item) }
        return result
    }

    /**
     * Replacing the list makes old indices meaningless, so the history and shuffle order are
     * cleared and built again. The service keeps its own copy: the library filters the list it
     * hands over in place as the user types.
     */
    fun updateMusicList(newList: ArrayList<MusicFile>) { musicList = ArrayList(newList); musicListStatic = musicList; playedHistory.clear(); forwardHistory.clear(); shuffleOrders.clear(); generateNextShuffle(); actualizarWidgets() }

    /**
     * Builds a full new permutation of indices for the current mode, then moves the current song
     * to the front. For example, with current song 3 and shuffled [1, 3, 0, 2], the order becomes
     * [3, 1, 0, 2] with shufflePos 0 and next song 1.
     */
    fun generateNextShuffle() {
        if (musicList.isEmpty()) return
        shuffleOrders.clear()
        when (shuffleMode) {
            SHUFFLE_MODE_NORMAL -> { for (i in musicList.indices) shuffleOrders.add(i); shuffleOrders.shuffle() }
            // Smart mode favours often-played songs: 0 plays weigh 1, 4 plays weigh 21 and 100
            // plays weigh 101. Forgotten mode favours rare ones: 0 plays weigh 1000, 4 weigh 200
            // and 999 weigh 1.
            SHUFFLE_MODE_SMART -> applyWeightedShuffle { path -> Math.sqrt(getSongPlayCount(path).toDouble()) * 10 + 1 }
            SHUFFLE_MODE_FORGOTTEN -> applyWeightedShuffle { path -> 1000.0 / (getSongPlayCount(path) + 1) }
        }
        shufflePos = 0
        if (currentPosition in musicList.indices) { shuffleOrders.remove(currentPosition); shuffleOrders.add(0, currentPosition); shufflePos = 0 }
        // With a single song the next index wraps to entry 0, which is the current song itself.
        nextShuffleIndex = if (shufflePos + 1 < shuffleOrders.size) shuffleOrders[shufflePos + 1] else if (shuffleOrders.isNotEmpty()) shuffleOrders[0] else -1
    }

    /**
     * Draws indices without replacement, each with a chance proportional to its weight among those
     * left. With weights A=1 and B=3, B comes first three times in four. If rounding leaves the
     * running sum short of the random value, the last remaining index is taken.
     */
    private fun applyWeightedShuffle(scoreFormula: (String) -> Double) {
        val weights = musicList.indices.associateWith { scoreFormula(musicList[it].path) }; var totalW = weights.values.sum(); val tempIndices = ArrayList(musicList.indices.toList())
        while (tempIndices.isNotEmpty()) { val randomValue = Math.random() * totalW; var sum = 0.0; var selected = -1
            for (idx in tempIndices) { sum += (weights[idx] ?: 0.0); if (sum >= randomValue) { selected = idx; break } }
            if (selected == -1) selected = tempIndices.last(); shuffleOrders.add(selected); totalW -= (weights[selected] ?: 0.0); tempIndices.remove(selected) }
    }

    /**
     * Walks off, normal, smart, forgotten, then off again, and rebuilds the order each time. The
     * return value is 0 both for normal and after turning shuffle off, so callers must read
     * isShuffle to tell them apart.
     */
    fun cycleShuffleMode(): Int { if (!isShuffle) { isShuffle = true; shuffleMode = SHUFFLE_MODE_NORMAL } else { shuffleMode++; if (shuffleMode > SHUFFLE_MODE_FORGOTTEN) { isShuffle = false; shuffleMode = SHUFFLE_MODE_NORMAL } }; generateNextShuffle(); return shuffleMode }

    /**
     * Returns the filtered MediaStore list at once. A background thread then reads the tags
     * embedded in each file and replaces entries whose title, artist or album differ, both in the
     * returned list and, by path, in musicList. A library refresh is broadcast when that pass
     * ends.
     */
    fun getAllAudioFiles(): ArrayList<MusicFile> {
        val tempList = ArrayList<MusicFile>()
        try { val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM)
            // Only rows flagged as music are read, newest added first. A failed or null query
            // leaves the list empty.
            contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, "${MediaStore.Audio.Media.DATE_ADDED} DESC")?.use { cursor ->
                    while (cursor.moveToNext()) { val id = cursor.getString(0); val title = cursor.getString(1) ?: "Desconocido"; val artist = cursor.getString(2) ?: "Desconocido"; val path = cursor.getString(3) ?: ""; val duration = cursor.getString(4) ?: "0"; val albumId = cursor.getLong(5); val album = cursor.getString(6) ?: "Desconocido"
                        // Only these four extensions are kept, compared case-insensitively.
                        val pathLower = path.lowercase(); val titleLower = title.lowercase(); val isValidFormat = pathLower.endsWith(".mp3") || pathLower.endsWith(".wav") || pathLower.endsWith(".m4a") || pathLower.endsWith(".flac")
                        // Drops entries whose title or path contains any of these markers, also
                        // case-insensitively.
                        val isJunk = titleLower.contains("autoplaylist") || titleLower.contains("autobackup") || pathLower.contains("whatsapp voice notes") || pathLower.contains("whatsapp audio") || pathLower.contains("/sent/") || titleLower.startsWith("aud-") || titleLower.startsWith("ptt-")
                        if (path.isNotEmpty() && isValidFormat && !isJunk) tempList.add(MusicFile(id, path, title, artist, album, duration, albumId)) } } } catch (e: Exception) { Log.e("MusicService", "Error reading", e) }

        Thread {
            try {
                val mmr = MediaMetadataRetriever()
                for (i in tempList.indices) {
                    // Files missing on disk keep their MediaStore values.
                    val song = tempList[i]; if (!File(song.path).exists()) continue
                    try { mmr.setDataSource(song.path); val realTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE); val realArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST); val realAlbum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: song.album
                        if (realTitle != null && realArtist != null) {
                            // A song is updated only when both title and artist are found in the
                            // file. The running musicList is matched by path, because indices may
                            // differ from tempList, on the main thread, which replaces and reads it.
                            if (realTitle != song.title || realArtist != song.artist || realAlbum != song.album) { tempList[i] = song.copy(title = realTitle, artist = realArtist, album = realAlbum); playbackHandler.post { val indexInMain = musicList.indexOfFirst { it.path == song.path }; if (indexInMain != -1) musicList[indexInMain] = musicList[indexInMain].copy(title = realTitle, artist = realArtist, album = realAlbum) } }
                        } } catch (e: Exception) {} }; mmr.release(); musicListStatic = musicList
                // Other components are told to reload once the whole tag pass is done.
                Handler(Looper.getMainLooper()).post { sendBroadcast(Intent("ALESSA_REFRESH_LIBRARY").setPackage(packageName)) } } catch (e: Exception) { Log.e("MusicService", "Error fixMetadata", e) }
        }.start(); return tempList
    }

    /**
     * Rewrites title, artist and album inside the audio file by editing a cache copy and writing
     * it back over the original. MediaStore, the in-memory list and the UI are then updated.
     * Returns true only if no step threw, and the temp file is removed in every case.
     */
    fun updateSongTags(id: String, newTitle: String, newArtist: String, newAlbum: String): Boolean {
        // The copy keeps the song's own extension, by which the tag library picks the file format.
        val ext = try { contentResolver.query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toLong()), arrayOf(MediaStore.Audio.Media.DATA), null, null, null)?.use { if (it.moveToFirst()) File(it.getString(0)).extension else null } } catch (e: Exception) { null }
        // If the extension cannot be read, the copy is named as mp3.
        val tempFile = File(cacheDir, "edit_${System.currentTimeMillis()}.${ext ?: "mp3"}")
        try { val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toLong())
            contentResolver.openInputStream(uri)?.use { input -> tempFile.outputStream().use { output -> input.copyTo(output) } }
            // Silences the tag library's logging, then writes the three fields into the file's
            // tag, creating a tag when the file has none.
            Logger.getLogger("org.jaudiotagger").level = Level.OFF; val audioFile = AudioFileIO.read(tempFile); val tag = audioFile.tagOrCreateAndSetDefault; tag.setField(FieldKey.TITLE, newTitle); tag.setField(FieldKey.ARTIST, newArtist); tag.setField(FieldKey.ALBUM, newAlbum); audioFile.commit()

            // Mode "wt" truncates the original and writes over it through its descriptor, so a
            // shorter file leaves no old bytes behind. sync() pushes the bytes to storage before
            // MediaStore is told the new tags.
            contentResolver.openFileDescriptor(uri, "wt")?.use { pfd -> FileOutputStream(pfd.fileDescriptor).use { fos -> tempFile.inputStream().use { fis -> fis.copyTo(fos) }; pfd.fileDescriptor.sync() } }

            // Updates the MediaStore row directly, so queries see the new values before any
            // rescan.
            val values = ContentValues().apply { put(MediaStore.Audio.Media.TITLE, newTitle); put(MediaStore.Audio.Media.ARTIST, newArtist); put(MediaStore.Audio.Media.ALBUM, newAlbum) }; contentResolver.update(uri, values, null, null)
            // The list entry is matched by MediaStore id. The UI is refreshed only if it is the
            // current song.
            val index = musicList.indexOfFirst { it.id == id }; if (index != -1) { musicList[index] = musicList[index].copy(title = newTitle, artist = newArtist, album = newAlbum); if (index == currentPosition) updateUI(newTitle, newArtist, isPlaying) }
            // A rescan of the file runs first and the refresh broadcast follows in its callback.
            // With no matching path the broadcast goes out at once.
            val path = musicList.find { it.id == id }?.path; if (path != null) MediaScannerConnection.scanFile(applicationContext, arrayOf(path), arrayOf("audio/*")) { _, _ -> sendBroadcast(Intent("ALESSA_REFRESH_LIBRARY").setPackage(packageName)) } else sendBroadcast(Intent("ALESSA_REFRESH_LIBRARY").setPackage(packageName))
            return true } catch (e: Exception) { Log.e("MusicService", "Error editando tags", e); return false } finally { tempFile.delete() }
    }

    /**
     * Deletes by filesystem path and removes the matching MediaStore row. Returns false if the
     * file is missing, the delete fails or anything throws.
     */
    fun deleteFileLegacy(path: String): Boolean {
        try { val file = File(path); if (!file.exists()) return false; if (file.delete()) {
                contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "${MediaStore.Audio.Media.DATA}=?", arrayOf(path))
                // The current song's path and playing state are captured before the list is
                // reloaded, because its index may change.
                val currentSongPath = if (musicList.isNotEmpty() && currentPosition in musicList.indices) musicList[currentPosition].path else null; val wasPlaying = isPlaying
                // Reloads the whole library, since the index of every later song moves down by
                // one.
                musicList = getAllAudioFiles(); musicListStatic = musicList
                if (currentSongPath == path) {
                    // If the deleted song was current, the same index, clamped to the list, now
                    // refers to the next song. It is loaded, and starts only if something was
                    // playing before; otherwise it stays paused once prepared.
                    if (musicList.isEmpty()) { pauseSong(); currentPosition = 0; currentPositionStatic = 0 } else { currentPosition = currentPosition.coerceAtMost(musicList.size - 1); currentPositionStatic = currentPosition; playSong(currentPosition); if (!wasPlaying) mediaPlayer?.setOnPreparedListener { initAudioEffects(it.audioSessionId); saveCurrentState() } }
                } else if (currentSongPath != null) { val newIndex = musicList.indexOfFirst { it.path == currentSongPath }; if (newIndex != -1) { currentPosition = newIndex; currentPositionStatic = newIndex } }
                // A rebuilt shuffle order drops the deleted index and puts the current song first.
                if (isShuffle) generateNextShuffle(); actualizarWidgets(); return true } } catch (e: Exception) {}; return false
    }

    /**
     * Scales so the longer side equals maxSize and keeps the aspect ratio. With maxSize 512,
     * 1000x500 becomes 512x256 and 300x600 becomes 256x512. Smaller images are scaled up too, and
     * each side is at least 1.
     */
    private fun getResizedBitmap(bm: Bitmap?, maxSize: Int): Bitmap? {
        if (bm == null) return null; val ratio: Float = bm.width.toFloat() / bm.height.toFloat(); var w = if (ratio > 1) maxSize else (maxSize * ratio).toInt(); var h = if (ratio > 1) (maxSize / ratio).toInt() else maxSize
        if (w <= 0) w = 1; if (h <= 0) h = 1; return Bitmap.createScaledBitmap(bm, w, h, true)
    }

    /**
     * Reads cover art through the album-art content URI for the album id. Returns null if there is
     * none, if decoding fails, or on any exception.
     */
    fun getAlbumArt(albumId: Long): Bitmap? {
        try {
            val uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream)
                return getResizedBitmap(bitmap, 512) // Escala a máx 512px
            }
        } catch (e: Exception) {}
        return null
    }

    /**
     * Sends the song's cleaned title and artist, play state, next song title and broadcast flag in
     * one intent, which the UI listens for under ACTION_UPDATE_UI.
     */
    private fun updateUI(title: String, artist: String, isPlaying: Boolean) { val intent = Intent(ACTION_UPDATE_UI); intent.putExtra("title", fixEncoding(title)); intent.putExtra("artist", fixEncoding(artist)); intent.putExtra("isPlaying", isPlaying); intent.putExtra("nextTitle", getNextSongTitle()); intent.putExtra("isBroadcasting", isBroadcasting); sendBroadcast(intent) }

    /**
     * Each call rebuilds the whole notification and calls startForeground with id 1, replacing the
     * one shown. Failures are logged and leave the previous notification in place.
     */
    private fun showNotification(title: String, artist: String, isPlaying: Boolean, albumArt: Bitmap?) {
        val flags = PendingIntent.FLAG_IMMUTABLE
        try {
            // Buttons send ACTION_PLAY, ACTION_PREV and ACTION_NEXT back to onStartCommand, and
            // tapping the body opens MainActivity. Request codes 0, 1 and 2 match those the small
            // widget uses for the same intents.
            val pPlay = PendingIntent.getService(this, 0, Intent(this, MusicService::class.java).setAction(ACTION_PLAY), flags); val pPrev = PendingIntent.getService(this, 1, Intent(this, MusicService::class.java).setAction(ACTION_PREV), flags); val pNext = PendingIntent.getService(this, 2, Intent(this, MusicService::class.java).setAction(ACTION_NEXT), flags); val pContent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
            // The compact view shows all three actions, and linking the session token lets the
            // system media controls use the same session.
            builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(fixEncoding(title)).setContentText(fixEncoding(artist)).setContentIntent(pContent).setLargeIcon(albumArt).addAction(android.R.drawable.ic_media_previous, "Prev", pPrev).addAction(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play, "Play", pPlay).addAction(android.R.drawable.ic_media_next, "Next", pNext).setStyle(Notification.MediaStyle().setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0, 1, 2)).setOngoing(true)
            val mainNotification = builder.build()
            // From Android Q the foreground start also declares the media playback service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, mainNotification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) else startForeground(1, mainNotification)
        } catch (e: Exception) { Log.e("MusicService", "Error mostrando notificación: ", e) }
    }

    /**
     * Every state advertises the same set of controls at normal speed, so play, pause, skip and
     * seek stay available whether playing or paused.
     */
    private fun updateMediaSessionState(state: Int, position: Long) { mediaSession.setPlaybackState(PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO).setState(state, position, 1f).build()) }

    private fun updateMediaSessionMetadata(musicFile: MusicFile, albumArt: Bitmap?) {
        // Duration is stored as text. A value that does not parse becomes 0.
        val builder = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, fixEncoding(musicFile.title)).putString(MediaMetadata.METADATA_KEY_ARTIST, fixEncoding(musicFile.artist)).putString(MediaMetadata.METADATA_KEY_ALBUM, fixEncoding(musicFile.album)).putLong(MediaMetadata.METADATA_KEY_DURATION, musicFile.duration.toLongOrNull() ?: 0L).putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, fixEncoding(musicFile.title)).putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, fixEncoding(musicFile.artist)).putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, fixEncoding(musicFile.album))
        if (albumArt != null) { builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt); builder.putBitmap(MediaMetadata.METADATA_KEY_ART, albumArt) }
        mediaSession.setMetadata(builder.build())
    }

    /**
     * After 30 seconds the stored play count for the path goes up by one, but only if the same
     * song is still current and playing. Pausing cancels the wait and resuming starts a new full
     * 30 seconds.
     */
    private fun schedulePlayCountTask(path: String) { cancelPlayCountTask(); currentPlayCountPath = path; val task: Runnable = object : Runnable { override fun run() { try { if (isPlaying && currentPosition in musicList.indices && musicList[currentPosition].path == currentPlayCountPath) { val p = getSharedPreferences(PREFS_STATS, Context.MODE_PRIVATE); p.edit().putInt(currentPlayCountPath, p.getInt(currentPlayCountPath, 0) + 1).apply() } } catch (e: Exception) {} finally { pendingPlayCountRunnable = null } } }; pendingPlayCountRunnable = task; playbackHandler.postDelayed(task, 30000L) }
    private fun cancelPlayCountTask() { pendingPlayCountRunnable?.let { playbackHandler.removeCallbacks(it) }; pendingPlayCountRunnable = null }
    /**
     * Play counts are keyed by song path in the stats preferences and read 0 for a song never
     * counted.
     */
    fun getSongPlayCount(path: String): Int { return getSharedPreferences(PREFS_STATS, Context.MODE_PRIVATE).getInt(path, 0) }

    /**
     * Ticks every second on the main thread and adds 1000 ms while playing. Totals are flushed
     * each time the unsaved amount reaches a multiple of 60000, which is after every 60 playing
     * ticks. It reposts itself whether or not music plays.
     */
    private val statsRunnable = object : Runnable { override fun run() { if (isPlaying) { unsavedTimeMs += 1000; if (unsavedTimeMs > 0 && unsavedTimeMs % 60000 == 0L) commitStatsToDisk() }; statsHandler.postDelayed(this, 1000L) } }
    private fun startStatsTracking() { statsHandler.removeCallbacks(statsRunnable); statsHandler.post(statsRunnable) }
    private fun stopStatsTracking() { statsHandler.removeCallbacks(statsRunnable) }
    /**
     * Does nothing when there is nothing unsaved. checkDateReset runs first, so time from a new
     * day or month is not added onto a stale period. The counter is cleared only after the write
     * is queued.
     */
    private fun commitStatsToDisk() { if (unsavedTimeMs == 0L) return; try { val p = getSharedPreferences(PREFS_STATS, Context.MODE_PRIVATE); checkDateReset(p); val now = Calendar.getInstance(); p.edit().putLong(KEY_TIME_TODAY, p.getLong(KEY_TIME_TODAY, 0) + unsavedTimeMs).putLong(KEY_TIME_MONTH, p.getLong(KEY_TIME_MONTH, 0) + unsavedTimeMs).putLong(KEY_TIME_TOTAL, p.getLong(KEY_TIME_TOTAL, 0) + unsavedTimeMs).putLong(KEY_LAST_UPDATE, now.timeInMillis).apply(); unsavedTimeMs = 0L } catch (e: Exception) {} }
    /**
     * Returns today, this month and all time, in that order. Each includes the time not yet
     * written.
     */
    fun getStats(): LongArray { val p = getSharedPreferences(PREFS_STATS, Context.MODE_PRIVATE); checkDateReset(p); return longArrayOf(p.getLong(KEY_TIME_TODAY, 0) + unsavedTimeMs, p.getLong(KEY_TIME_MONTH, 0) + unsavedTimeMs, p.getLong(KEY_TIME_TOTAL, 0) + unsavedTimeMs) }
    fun resetStats() { getSharedPreferences(PREFS_STATS, Context.MODE_PRIVATE).edit().putLong(KEY_TIME_TODAY, 0).putLong(KEY_TIME_MONTH, 0).putLong(KEY_TIME_TOTAL, 0).apply(); unsavedTimeMs = 0L }
    /**
     * Compares the last update with now by day of year and by month. Moving from day 64 to day 65
     * in the same month zeroes today and keeps the month. When no update has ever been stored,
     * nothing resets.
     */
    private fun checkDateReset(p: android.content.SharedPreferences) { val now = Calendar.getInstance(); val lastUpdateMillis = p.getLong(KEY_LAST_UPDATE, 0L); if (lastUpdateMillis <= 0L) return; val lastCal = Calendar.getInstance().apply { timeInMillis = lastUpdateMillis }; val ed = p.edit(); var changed = false; if (lastCal.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) { ed.putLong(KEY_TIME_TODAY, 0); changed = true }; if (lastCal.get(Calendar.MONTH) != now.get(Calendar.MONTH)) { ed.putLong(KEY_TIME_MONTH, 0); changed = true }; if (changed) { ed.putLong(KEY_LAST_UPDATE, now.timeInMillis); ed.apply() } }

    /**
     * Effects are tied to an audio session, so the old ones are released and new ones made for the
     * player's session each time a song is prepared. Bass boost is only enabled when the device
     * supports strength changes.
     */
    private fun initAudioEffects(sessionId: Int) { try { equalizer?.release(); bassBoost?.release(); equalizer = Equalizer(0, sessionId).apply { setEnabled(true) }; bassBoost = BassBoost(0, sessionId).apply { if (strengthSupported) setEnabled(true) } } catch (e: Exception) {} }
    fun setBassBoostStrength(strength: Short) { try { if (bassBoost?.strengthSupported == true) { bassBoost?.setStrength(strength) } } catch (e: Exception) {} }
    /**
     * Equalizer and bass boost getters return 0 before any effect exists, and the setters do
     * nothing then.
     */
    fun getBassBoostStrength(): Short = bassBoost?.roundedStrength ?: 0
    fun getEqualizerBands(): Short = equalizer?.numberOfBands ?: 0
    fun getEqualizerBandLevel(band: Short): Short = equalizer?.getBandLevel(band) ?: 0
    fun setEqualizerBandLevel(band: Short, level: Short) { equalizer?.setBandLevel(band, level) }
    fun getEqualizerCenterFreq(band: Short): Int = equalizer?.getCenterFreq(band) ?: 0
    /**
     * Preset names in the equalizer's own order. The index of a name is what useEqualizerPreset
     * expects.
     */
    fun getEqualizerPresets(): List<String> { val l = ArrayList<String>(); equalizer?.let { for (i in 0 until it.numberOfPresets) l.add(it.getPresetName(i.toShort())) }; return l }
    fun useEqualizerPreset(index: Short) { equalizer?.usePreset(index) }

    /**
     * Follows the same rules as playNext: repeat-one shows the current song, then the top of
     * forwardHistory, then the cached shuffle index ("..." if out of range), then the next index
     * with wraparound. An empty library gives "-".
     */
    fun getNextSongTitle(): String { if (musicList.isEmpty()) return "-"; if (repeatMode == 1) return fixEncoding(musicList[currentPosition].title); return if (forwardHistory.isNotEmpty()) fixEncoding(musicList[forwardHistory.last()].title) else if (isShuffle) if (nextShuffleIndex < 0 || nextShuffleIndex >= musicList.size) "..." else fixEncoding(musicList[nextShuffleIndex].title) else fixEncoding(musicList[(currentPosition + 1) % musicList.size].title) }

    /**
     * Full loss pauses for good. Transient loss pauses and remembers to resume. Duckable loss
     * lowers volume to 20 percent, and any gain restores full volume.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Resumes only when the earlier loss was transient and music was playing at that time.
            AudioManager.AUDIOFOCUS_GAIN -> { mediaPlayer?.setVolume(1.0f, 1.0f); if (playOnFocusGain && mediaPlayer != null && !isPlaying) resumeSong(); playOnFocusGain = false }
            AudioManager.AUDIOFOCUS_LOSS -> { playOnFocusGain = false; if (isPlaying) pauseSong() }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { playOnFocusGain = isPlaying; if (isPlaying) pauseSong() }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> mediaPlayer?.setVolume(0.2f, 0.2f)
        }
    }

    /**
     * From Android O the focus request is built once and reused. Only AUDIOFOCUS_REQUEST_GRANTED
     * counts as success; any other result keeps playback from starting.
     */
    private fun requestAudioFocus(): Boolean { return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { if (audioFocusRequest == null) { audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setOnAudioFocusChangeListener(this).build() }; audioManager.requestAudioFocus(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED } else @Suppress("DEPRECATION") audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED }
    /**
     * Gives focus back with the same request object on O and later, or with the listener on older
     * versions.
     */
    private fun abandonAudioFocus() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) } else @Suppress("DEPRECATION") audioManager.abandonAudioFocus(this) }

    /**
     * Dispatches notification, widget and broadcast intents. START_NOT_STICKY means the system
     * does not restart the service on its own after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // This action only turns broadcasting off, through toggleBroadcast.
            ACTION_BROADCAST -> { if (isBroadcasting) toggleBroadcast() }
            // The single play button toggles between pause and resume.
            ACTION_PLAY -> if (isPlaying) pauseSong() else resumeSong()
            ACTION_NEXT -> playNext()
            ACTION_PREV -> playPrev()
            "ACTION_PLAY_FROM_WIDGET" -> { val pos = intent.getIntExtra("SONG_POS", 0); playSong(pos) }
            "ACTION_REPEAT" -> { repeatMode = (repeatMode + 1) % 3; actualizarWidgets() }
            "ACTION_SHUFFLE" -> { cycleShuffleMode(); actualizarWidgets() }
            "ACTION_START_BROADCAST" -> {
                // Broadcasting can start with an empty library, in which case the notification
                // title falls back to "Modo DJ".
                val song = if (musicList.isNotEmpty()) musicList[currentPosition] else null
                val title = song?.title ?: "Modo DJ"

                val art = song?.let { getAlbumArt(it.albumId) }

                try {
                    val intentMain = Intent(this, MainActivity::class.java)
                    val pContent = PendingIntent.getActivity(this, 0, intentMain, PendingIntent.FLAG_IMMUTABLE)
                    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
                    builder.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Modo DJ Activado")
                        .setContentText("Transmitiendo: $title")
                        .setContentIntent(pContent)
                        .setLargeIcon(art)
                        .setOngoing(true)
                    val mainNotification = builder.build()
                    // From Android Q this foreground start declares the media projection service
                    // type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, mainNotification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
                    else startForeground(1, mainNotification)
                } catch (e: Exception) { Log.e("MusicService", "Error al iniciar Foreground Service", e) }

                // The typed getParcelableExtra is used from API 33, and the older untyped form
                // before that.
                val data: Intent? = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra("projectionData", Intent::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra("projectionData")
                val resultCode = intent.getIntExtra("projectionResultCode", 0)
                // The capture result is accepted only with data and RESULT_OK.
                if (data != null && resultCode == Activity.RESULT_OK) { rtcManager?.startStreaming(resultCode, data); isBroadcasting = true; song?.let { updateUI(it.title, it.artist, isPlaying) } }
            }
        }; return START_NOT_STICKY
    }

    /**
     * Turns broadcasting off if it is on, then puts back the normal media notification and UI
     * state. With no valid current song it shows an empty placeholder instead.
     */
    fun toggleBroadcast() {
        if (isBroadcasting) { rtcManager?.stopStreamingOnly(); isBroadcasting = false }

        val song = if (musicList.isNotEmpty() && currentPosition in musicList.indices) musicList[currentPosition] else null
        if (song != null) {
            val art = getAlbumArt(song.albumId)
            showNotification(song.title, song.artist, isPlaying, art)
            updateUI(song.title, song.artist, isPlaying)
        } else { showNotification("Alessa Music", "", false, null); updateUI("", "", false) }
    }

    /**
     * State is saved before the player is released, because saveCurrentState reads the player's
     * position. Listening time is flushed after the stats tick stops, so no tick adds to it
     * afterwards.
     */
    override fun onDestroy() {
        libraryObserver?.let { contentResolver.unregisterContentObserver(it) }
        saveCurrentState(); abandonAudioFocus(); stopStatsTracking(); rtcManager?.stop(); commitStatsToDisk(); mediaPlayer?.release(); mediaSession.release(); equalizer?.release(); bassBoost?.release()
        try { unregisterReceiver(noisyReceiver) } catch (e: Exception) {}; super.onDestroy()
    }

    /**
     * Cleans text for display: null or blank text becomes "Desconocido", and fixed character
     * sequences are rewritten in a set order.
     */
    private fun fixEncoding(texto: String?): String {
        if (texto == null || texto.isBlank()) return "Desconocido"
        var r = texto
        // The bare two-character prefix comes last, so the three-character sequences match first.
        r = r.replace("\u00e2\u20ac\u2122", "'").replace("\u00e2\u20actm", "'").replace("\u00e2\u20ac\u02dc", "'").replace("\u00e2\u20ac\u201d", "-").replace("\u00e2\u20ac", "'")
        // When replacement characters appear and every other character is Latin-1, the text is
        // decoded again as UTF-8 bytes read as Latin-1 (other letters would turn into '?'). The
        // result is kept only if it decodes cleanly.
        if (r.contains("\uFFFD") && r.all { it <= '\u00FF' || it == '\uFFFD' }) { try { val intento = String(r.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8); if (!intento.contains("\uFFFD")) r = intento } catch (e: Exception) {} }
        // Fixed two-character pairs become single characters, then every remaining '?' and U+FFFD
        // becomes an apostrophe and the result is trimmed, so "Why?" is shown as "Why'".
        return r.replace("\u00c3\u00a1", "\u00e1").replace("\u00c3\u00a9", "\u00e9").replace("\u00c3\u00ad", "\u00ed").replace("\u00c3\u00b3", "\u00f3").replace("\u00c3\u00ba", "\u00fa").replace("\u00c3\u00b1", "\u00f1")
            .replace("\u00c3\u0081", "\u00c1").replace("\u00c3\u2030", "\u00c9").replace("\u00c3\u008d", "\u00cd").replace("\u00c3\u201c", "\u00d3").replace("\u00c3\u0161", "\u00da").replace("\u00c3\u2018", "\u00d1")
            .replace("\uFFFD", "'").replace("?", "'").trim()
    }

    /**
     * Rebuilds both widget layouts from current state and pushes them to every instance of each
     * provider. It runs after nearly every state change, and each call decodes the cover art
     * again.
     */
    private fun actualizarWidgets() {
        val song = if (musicList.isNotEmpty() && currentPosition in musicList.indices) musicList[currentPosition] else null
        val playing = isPlaying
        val appWidgetManager = AppWidgetManager.getInstance(this)

        // Widget pequeño
        val viewsSmall = RemoteViews(packageName, R.layout.widget_music)

        viewsSmall.setTextViewText(R.id.appwidget_title, fixEncoding(song?.title))
        viewsSmall.setTextViewText(R.id.appwidget_artist, fixEncoding(song?.artist))

        // With no current song the album id is -1, the art lookup fails, and the small widget
        // falls back to the launcher icon.
        val artSmall = getAlbumArt(song?.albumId ?: -1L)
        viewsSmall.setImageViewBitmap(R.id.appwidget_image, artSmall ?: BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
        viewsSmall.setImageViewResource(R.id.btnWidgetPlay, if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)

        val f = PendingIntent.FLAG_IMMUTABLE
        // These reuse the notification's request codes and intents, so they resolve to the same
        // PendingIntents.
        viewsSmall.setOnClickPendingIntent(R.id.btnWidgetPlay, PendingIntent.getService(this, 0, Intent(this, MusicService::class.java).setAction(ACTION_PLAY), f))
        viewsSmall.setOnClickPendingIntent(R.id.btnWidgetPrev, PendingIntent.getService(this, 1, Intent(this, MusicService::class.java).setAction(ACTION_PREV), f))
        viewsSmall.setOnClickPendingIntent(R.id.btnWidgetNext, PendingIntent.getService(this, 2, Intent(this, MusicService::class.java).setAction(ACTION_NEXT), f))

        appWidgetManager.updateAppWidget(ComponentName(this, MusicWidget::class.java), viewsSmall)

        // Widget extendido
        val views = RemoteViews(packageName, R.layout.widget_extended)
        val component = ComponentName(this, MusicWidgetExtended::class.java)

        views.setTextViewText(R.id.tvWidgetTitle, fixEncoding(song?.title ?: "Alessa Player"))
        views.setTextViewText(R.id.tvWidgetArtist, fixEncoding(song?.artist ?: "Selecciona canción"))
        views.setImageViewResource(R.id.btnWidgetPlay, if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)

        // Fondo del widget con el mismo Bitmap ya procesado
        views.setImageViewBitmap(R.id.imgWidgetBackground, artSmall)

        // Sincronizar los íconos de shuffle
        var iconRes = R.drawable.ic_shuffle
        // Default icon and tint for when shuffle is off.
        var iconColor = Color.parseColor("#555555")

        if (isShuffle) {
            when (shuffleMode) {
                SHUFFLE_MODE_NORMAL -> { iconRes = R.drawable.ic_shuffle; iconColor = Color.WHITE }
                SHUFFLE_MODE_SMART -> { iconRes = R.drawable.ic_heart; iconColor = Color.parseColor("#6200EE") }
                SHUFFLE_MODE_FORGOTTEN -> { iconRes = R.drawable.ic_heart_broken; iconColor = Color.WHITE }
            }
        }

        views.setImageViewResource(R.id.btnWidgetShuffle, iconRes)
        // The tint is applied by calling the ImageView's setColorFilter method by name.
        views.setInt(R.id.btnWidgetShuffle, "setColorFilter", iconColor)

        // Sincronizar los íconos de repeat
        var repIcon = android.R.drawable.ic_menu_rotate
        var repColor = Color.parseColor("#555555")
        // Repeat-one and repeat-all each get their own icon and tint. Any other value keeps the
        // default.
        when (repeatMode) {
            1 -> { repIcon = android.R.drawable.ic_menu_revert; repColor = Color.WHITE }
            2 -> { repIcon = android.R.drawable.ic_menu_rotate; repColor = Color.parseColor("#6200EE") }
        }
        views.setImageViewResource(R.id.btnWidgetRepeat, repIcon)
        views.setInt(R.id.btnWidgetRepeat, "setColorFilter", repColor)

        // Request codes 10 to 14 keep these apart from the small widget's 0 to 2.
        // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent that matches.
        val fe = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        views.setOnClickPendingIntent(R.id.btnWidgetPlay, PendingIntent.getService(this, 10, Intent(this, MusicService::class.java).setAction(ACTION_PLAY), fe))
        views.setOnClickPendingIntent(R.id.btnWidgetPrev, PendingIntent.getService(this, 11, Intent(this, MusicService::class.java).setAction(ACTION_PREV), fe))
        views.setOnClickPendingIntent(R.id.btnWidgetNext, PendingIntent.getService(this, 12, Intent(this, MusicService::class.java).setAction(ACTION_NEXT), fe))
        views.setOnClickPendingIntent(R.id.btnWidgetShuffle, PendingIntent.getService(this, 13, Intent(this, MusicService::class.java).setAction("ACTION_SHUFFLE"), fe))
        views.setOnClickPendingIntent(R.id.btnWidgetRepeat, PendingIntent.getService(this, 14, Intent(this, MusicService::class.java).setAction("ACTION_REPEAT"), fe))

        val openAppIntent = Intent(this, MainActivity::class.java)
        openAppIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Opens the app on top of its task, clearing activities above it. It is attached to the
        // art and text areas of both widgets.
        val pOpenApp = PendingIntent.getActivity(this, 99, openAppIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        viewsSmall.setOnClickPendingIntent(R.id.widget_small_root, pOpenApp)
        viewsSmall.setOnClickPendingIntent(R.id.appwidget_image, pOpenApp)
        views.setOnClickPendingIntent(R.id.widget_extended_root, pOpenApp)
        views.setOnClickPendingIntent(R.id.imgWidgetBackground, pOpenApp)
        views.setOnClickPendingIntent(R.id.tvWidgetTitle, pOpenApp)
        views.setOnClickPendingIntent(R.id.tvWidgetArtist, pOpenApp)

        val listIntent = Intent(this, MusicWidgetService::class.java)
        // Setting the intent's own URI form as its data gives it a distinct data field for
        // Intent.filterEquals, so the list adapter intent is not matched with another
        // MusicWidgetService intent.
        listIntent.data = Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.widgetListView, listIntent)

        val clickIntent = Intent(this, MusicService::class.java).setAction("ACTION_PLAY_FROM_WIDGET")
        // On Android S and later the template must be mutable, so each list row's fill-in intent
        // can add its SONG_POS extra. onStartCommand reads that extra for ACTION_PLAY_FROM_WIDGET.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        val clickPendingIntent = PendingIntent.getService(this, 0, clickIntent, flags)
        views.setPendingIntentTemplate(R.id.widgetListView, clickPendingIntent)

        appWidgetManager.updateAppWidget(component, views)
        // Tells the extended widget's list to reload its rows from MusicWidgetService.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(component), R.id.widgetListView)
    }

    /**
     * Low importance and no sound, so updating the notification on each song change does not alert
     * the user.
     */
    private fun createNotificationChannel() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { NotificationChannel(CHANNEL_ID, "Música", NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null) }.let { getSystemService(NotificationManager::class.java)?.createNotificationChannel(it) } } }

    /**
     * Writes the keys that onCreate reads back. The path is skipped when the list is empty or the
     * index is out of range, so the last saved path stays.
     */
    private fun saveCurrentState() {
        try {
            val prefs = getSharedPreferences("MusicAppState", Context.MODE_PRIVATE).edit()
            if (musicList.isNotEmpty() && currentPosition in musicList.indices) prefs.putString("lastPath", musicList[currentPosition].path)
            prefs.putInt("lastTime", getCurrentStreamPosition()); prefs.putBoolean("isShuffle", isShuffle); prefs.putInt("shuffleMode", shuffleMode); prefs.putInt("repeatMode", repeatMode); prefs.putString("shuffleOrders", shuffleOrders.joinToString(",")); prefs.putString("playedHistory", playedHistory.joinToString(",")); prefs.putInt("shufflePos", shufflePos); prefs.apply()
        } catch (e: Exception) {}
    }

    // Mueve el archivo copiándolo y forzando la escritura antes de borrar el original
    fun moveSongFile(songId: String, oldPath: String, targetFolder: String): Boolean {
        // Copies the file into targetFolder under the same name and checks the copy before
        // deleting the original. Returns false if the folder cannot be used, a file of that name
        // already exists, the check fails, or anything throws.
        val oldFile = File(oldPath)
        val targetDir = File(targetFolder)
        // Goes on if the folder exists, was just created, or exists as a directory by the time of
        // the last check.
        if (!targetDir.exists() && !targetDir.mkdirs() && !targetDir.isDirectory) return false

        val newFile = File(targetDir, oldFile.name)
        // Never overwrites a file already in the target folder.
        if (newFile.exists()) return false

        try {
            // FileDescriptor.sync fuerza la escritura física en el almacenamiento.
            java.io.FileInputStream(oldFile).use { inStream ->
                FileOutputStream(newFile).use { outStream ->
                    val inChannel = inStream.channel
                    // One transferTo call may move fewer bytes than asked. The length comparison
                    // below catches such a short copy.
                    inChannel.transferTo(0, inChannel.size(), outStream.channel)
                    outStream.fd.sync()
                }
            }

            // Validar que el archivo existe y que el tamaño coincide exactamente
            if (newFile.exists() && newFile.length() == oldFile.length() && newFile.length() > 0) {
                // Actualizar la lista en memoria
                val index = musicList.indexOfFirst { it.id == songId }
                // The entry is found by MediaStore id and gets its new path. The companion list
                // receives a separate copy.
                if (index != -1) {
                    musicList[index] = musicList[index].copy(path = newFile.absolutePath)
                    musicListStatic = ArrayList(musicList)
                }
                // Borrar el original solo después de verificar la copia
                oldFile.delete()

                // Scanning both paths lets MediaStore update the entry for the old location and
                // index the file at the new one.
                MediaScannerConnection.scanFile(applicationContext, arrayOf(oldPath, newFile.absolutePath), null, null)
                sendBroadcast(Intent("ALESSA_REFRESH_LIBRARY").setPackage(packageName))
                return true
            } else {
                // A copy that failed the size check is removed, and the original stays in place.
                if (newFile.exists()) newFile.delete()
                return false
            }
        } catch (e: Exception) {
            Log.e("ALESSA", "Error SD: ${e.message}")
            if (newFile.exists()) newFile.delete()
            return false
        }
    }

    /**
     * Bound clients get the service instance itself and call its public methods directly.
     */
    inner class MusicBinder : Binder() {
        fun getService(): MusicService {
            return this@MusicService
        }
    }
}
