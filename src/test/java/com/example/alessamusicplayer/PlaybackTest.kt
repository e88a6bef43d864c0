/*
 * Checks playback as seen on the main screen. The tests cover the first screen after launch, the
 * empty library, play and pause, next, previous and seek, the history that previous and next walk,
 * and the shuffle and repeat cycles. Each test builds a folder of tagged 40-second songs, starts
 * the app on it and waits until the service has a media player. The last test destroys the service
 * and starts the app again to check that the playing state is restored.
 */
package com.example.alessamusicplayer

import android.widget.SeekBar
import android.widget.TextView
import host.Device
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-3: the start, playback from the main screen, shuffle and repeat. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: MainActivity
    /**
     * Reads the live service from Device, so it refers to the new instance after a restart.
     */
    private val service get() = Device.service.get()

    /**
     * The waitFor result is not checked, so a player that never appears shows up only in later
     * asserts.
     */
    private fun start(dir: File) { activity = Device.start(dir).get(); Device.waitFor { service.mediaPlayer != null } }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun desc(id: Int) = activity.findViewById<android.view.View>(id).contentDescription.toString()
    private fun tap(id: String) { Device.tap(activity, id); Device.settle(100) }
    /**
     * Three songs. Tres comes first on screen, as the newest.
     */
    private fun songs() = TestSongs.folder(File(tmp.root, "music"), "Uno" to "Ana", "Dos" to "Beto", "Tres" to "Ana")

    @Test
    fun startShowsNewestSongPausedWithNeighboursAndArt() {
        start(songs())
        // Tres sits at index 0, so "previous" wraps around to the last song, Uno.
        assertEquals(listOf("Tres", "Ana", "Anterior: Uno", "Siguiente: Dos"), listOf(text(R.id.tvCurrentTitle), text(R.id.tvCurrentArtist), text(R.id.tvPreviousSong), text(R.id.tvNextSong)))
        assertEquals("Play", desc(R.id.btnPlayPause))
        assertEquals("Tres", shadowOf(service).lastForegroundNotification.extras.getString(android.app.Notification.EXTRA_TITLE))
        assertTrue((activity.findViewById<android.widget.ImageView>(R.id.ivUnifiedArtBg).drawable as android.graphics.drawable.BitmapDrawable).bitmap != null)
        Device.play(600)
        // The total time, 40 s, shows once a little playback has run.
        assertEquals("0:40", text(R.id.tvTimeTotal))
    }

    @Test
    fun emptyLibraryShowsNoSongs() {
        start(tmp.newFolder("empty"))
        assertEquals(activity.getString(R.string.no_songs), text(R.id.tvCurrentTitle))
    }

    @Test
    fun playPauseNextPreviousSeekAndCompletion() {
        start(songs())
        tap("btnPlayPause"); assertTrue(service.isPlaying); assertEquals("Pause", desc(R.id.btnPlayPause))
        // 2.6 s shows as 0:02, because the seconds are cut down, not rounded.
        Device.play(2600); assertEquals("0:02", text(R.id.tvTimeCurrent))
        tap("btnPlayPause"); assertEquals("Play", desc(R.id.btnPlayPause)); assertTrue(!service.isPlaying)
        tap("btnNext"); assertEquals("Dos", text(R.id.tvCurrentTitle)); assertTrue(service.isPlaying)
        // Dragging the bar seeks; the end of a song plays the next one.
        val bar = activity.findViewById<SeekBar>(R.id.seekBar); val listener = shadowOf(bar).onSeekBarChangeListener
        // The progress changes between the start and stop of a touch. The seek happens on release,
        // here to 38 s of a 40 s song.
        listener.onStartTrackingTouch(bar); bar.progress = 38000; listener.onStopTrackingTouch(bar); Device.settle(50)
        assertEquals(38000, service.getCurrentStreamPosition())
        // Three more seconds run past the end of the song, so the next song, Uno, plays.
        Device.play(3000); assertEquals("Uno", text(R.id.tvCurrentTitle))
        // "Previous" past 5 s restarts the song; before that it goes back through the history.
        Device.play(6000); tap("btnPrev"); assertEquals("Uno", text(R.id.tvCurrentTitle)); assertTrue(service.getCurrentStreamPosition() < 1000)
        // Inside 5 s, "previous" steps back through the history: Dos, then Tres.
        tap("btnPrev"); assertEquals("Dos", text(R.id.tvCurrentTitle))
        tap("btnPrev"); assertEquals("Tres", text(R.id.tvCurrentTitle))
        // "Next" after stepping back replays Dos, and the label then points on to Uno.
        tap("btnNext"); assertEquals("Dos", text(R.id.tvCurrentTitle))
        assertEquals("Siguiente: Uno", text(R.id.tvNextSong))
    }

    @Test
    fun nextAfterSeveralPreviousRedoesEachSongSteppedBackOver() {
        start(TestSongs.folder(File(tmp.root, "music"), "Uno" to "Ana", "Dos" to "Beto", "Tres" to "Ana", "Cuatro" to "Beto"))
        // Plays Dos, Cuatro and Uno in turn by picking each one from the queue.
        for (song in listOf("Dos", "Cuatro", "Uno")) { tap("tvNextSong"); tap(song) }
        tap("btnPrev"); tap("btnPrev"); assertEquals("Dos", text(R.id.tvCurrentTitle))
        // Two "previous" taps reach Dos. "Next" then redoes Cuatro and Uno, the songs stepped back
        // over, rather than the list order.
        tap("btnNext"); assertEquals("Cuatro", text(R.id.tvCurrentTitle))
        tap("btnNext"); assertEquals("Uno", text(R.id.tvCurrentTitle))
    }

    @Test
    fun shuffleAndRepeatCycleShowTheirStateAndAreRestored() {
        start(songs())
        val shuffle = listOf("btnShuffle", "btnShuffle", "btnShuffle", "btnShuffle").map { tap(it); desc(R.id.btnShuffle) to service.shuffleMode }
        // Shuffle cycles through modes 0, 1, 2 and back to 0. Modes 1 and 2 have the same
        // description.
        assertEquals(listOf("Aleatorio" to 0, "Aleatorio: sí" to 1, "Aleatorio: sí" to 2, "Aleatorio: no" to 0), shuffle)
        val repeat = listOf("btnRepeat", "btnRepeat", "btnRepeat").map { tap(it); desc(R.id.btnRepeat) }
        // Repeat cycles one, all and off, starting from off.
        assertEquals(listOf("Repetir: una", "Repetir: todas", "Repetir: no"), repeat)
        // Repeat one replays the song at its end.
        tap("btnRepeat"); tap("btnPlayPause"); Device.play(41000); assertEquals("Tres", text(R.id.tvCurrentTitle))
        // Two shuffle taps set mode 2. The song, position and shuffle order are recorded while
        // paused, for the checks after the restart.
        tap("btnShuffle"); tap("btnShuffle"); tap("btnNext"); Device.play(3000); tap("btnPlayPause")
        val song = text(R.id.tvCurrentTitle); val offset = service.getCurrentStreamPosition(); val order = ArrayList(service.shuffleOrders)
        // The service is destroyed and the app started again. The song, paused state, shuffle,
        // repeat, position and order must all come back.
        Device.service.destroy()
        start(File(tmp.root, "music"))
        assertEquals(listOf(song, "Play", "Aleatorio: sí", "Repetir: una"), listOf(text(R.id.tvCurrentTitle), desc(R.id.btnPlayPause), desc(R.id.btnShuffle), desc(R.id.btnRepeat)))
        assertEquals(offset, service.getCurrentStreamPosition())
        assertEquals(order, service.shuffleOrders)
    }
}
