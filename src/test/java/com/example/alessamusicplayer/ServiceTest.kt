/*
 * Tests the playback service directly. It covers play counts and listening time, audio focus and
 * unplugging, state saved across a service restart or task removal, library reloads seen by the
 * extended widget, and control through the notification and the media session. start() writes
 * three songs with rising added-at times and launches the app. restarted() destroys the running
 * service and builds a new one with no activity, so any restored state must come from what the old
 * service saved.
 */
package com.example.alessamusicplayer

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSession
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import host.Device
import host.HomeScreen
import host.MediaSessions
import host.MediaStoreProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val dir by lazy { File(tmp.root, "music") }
    private val s get() = Device.service.get()
    /**
     * The title of the song at the service's current position.
     */
    private fun MusicService.song() = musicList[currentPosition].title

    /** Uno, Dos, Tres (newest, shown first), each this long. */
    private fun start(seconds: Int = 40): MainActivity {
        // Each song lasts seconds, 40 by default. Tres is added last, so it is first in the list.
        listOf("Uno", "Dos", "Tres").forEachIndexed { i, t -> TestSongs.mp3(File(dir, "$t.mp3"), t, "Ana", seconds = seconds, addedAt = 1_700_000_000_000 + i * 60_000L) }
        return Device.start(dir).get().also { Device.waitFor { s.mediaPlayer != null } }
    }
    private fun MainActivity.tap(id: Int) { findViewById<View>(id).performClick(); Device.settle() }
    /**
     * Waits until the new service has set up its player.
     */
    private fun restarted(): MusicService { Device.service.destroy(); return Robolectric.buildService(MusicService::class.java).create().get().also { n -> Device.waitFor { n.mediaPlayer != null } } }

    @Test
    fun playsCountAfter30sAndANewServiceResumesWhereThePauseLeftOff() {
        val screen = start()
        // Tres and Dos each play 31 s, past the 30 s threshold. In list order Tres, Dos, Uno the
        // counts are 1, 1, 0.
        screen.tap(R.id.btnPlayPause); Device.play(31000); screen.tap(R.id.btnNext); Device.play(31000)
        assertEquals(listOf(1, 1, 0), s.musicList.map { s.getSongPlayCount(it.path) })
        // One shuffle tap, a seek to 12 s, then pause. The new service must resume here, paused.
        screen.tap(R.id.btnShuffle); s.seekTo(12000); screen.tap(R.id.btnPlayPause)
        val order = ArrayList(s.shuffleOrders); val history = ArrayList(s.playedHistory)
        val n = restarted()
        assertEquals("Dos", n.song()); assertEquals(12000, n.getCurrentStreamPosition()); assertFalse(n.isPlaying)
        assertTrue(n.isShuffle); assertEquals(MusicService.SHUFFLE_MODE_NORMAL, n.shuffleMode); assertEquals(order, n.shuffleOrders); assertEquals(history, n.playedHistory)
    }

    @Test
    fun focusLossesPauseAShortOneResumesDuckingLowersAndUnpluggingPauses() {
        val screen = start(); screen.tap(R.id.btnPlayPause)
        // The listener passed with the most recent audio-focus request.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        fun change(f: Int) { focus.onAudioFocusChange(f); Device.settle() }
        fun volume() = shadowOf(s.mediaPlayer).leftVolume
        // A duckable loss lowers the volume to 0.2 but keeps playing. Gaining focus back restores
        // 1.
        change(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); assertEquals(0.2f, volume()); assertTrue(s.isPlaying)
        change(AudioManager.AUDIOFOCUS_GAIN); assertEquals(1f, volume())
        // A transient loss pauses playback, and regaining focus resumes it.
        change(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); assertFalse(s.isPlaying); assertEquals("Play", screen.findViewById<View>(R.id.btnPlayPause).contentDescription)
        change(AudioManager.AUDIOFOCUS_GAIN); assertTrue(s.isPlaying); assertEquals("Pause", screen.findViewById<View>(R.id.btnPlayPause).contentDescription)
        Device.play(31000); assertEquals(1, s.getSongPlayCount(s.musicList[0].path))
        // A permanent loss pauses, and a later gain does not resume.
        change(AudioManager.AUDIOFOCUS_LOSS); assertFalse(s.isPlaying)
        change(AudioManager.AUDIOFOCUS_GAIN); assertFalse(s.isPlaying)
        // The becoming-noisy broadcast pauses playback.
        screen.tap(R.id.btnPlayPause); app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); Device.settle(); assertFalse(s.isPlaying)
    }

    @Test
    fun aSkipBefore30sIsNoPlayAndListeningTimeIsWrittenEachMinuteAndOnPause() {
        val screen = start(90)
        val stats = app.getSharedPreferences(MusicService.PREFS_STATS, 0)
        fun written() = stats.getLong(MusicService.KEY_TIME_TOTAL, 0)
        // Skipping after 29 s counts no play but still writes the 29 000 ms listened.
        screen.tap(R.id.btnPlayPause); Device.play(29000); screen.tap(R.id.btnNext); assertEquals(29000L, written())
        // Dos plays 61 s. The write at its first full minute gives 29 000 + 60 000 = 89 000.
        Device.play(61000)
        assertEquals(listOf(0, 1, 0), s.musicList.map { s.getSongPlayCount(it.path) })
        assertEquals(89000L, written()); assertEquals(listOf(90000L, 90000L, 90000L), s.getStats().toList())
        // Pausing writes the remaining second: 29 + 61 s = 90 000 ms.
        screen.tap(R.id.btnPlayPause); assertEquals(90000L, written())
    }

    @Test
    fun removingTheTaskSavesTheStateAndTheShuffleOrderGoesOnInANewService() {
        val screen = start()
        screen.tap(R.id.btnShuffle); screen.tap(R.id.btnShuffle); screen.tap(R.id.btnRepeat); screen.tap(R.id.btnRepeat)
        screen.tap(R.id.btnNext); Device.play(8000)
        val at = s.getCurrentStreamPosition(); val song = s.song(); val history = ArrayList(s.playedHistory); val order = ArrayList(s.shuffleOrders)
        // The next entry in the shuffle order after shufflePos, wrapping to the start past the
        // end.
        val next = order[(s.shufflePos + 1) % order.size]
        // Removing the task pauses playback and saves the state.
        s.onTaskRemoved(Intent()); assertFalse(s.isPlaying)
        val n = restarted()
        // Two shuffle taps give SHUFFLE_MODE_SMART, and two repeat taps give repeat mode 2.
        assertEquals(song, n.song()); assertEquals(at, n.getCurrentStreamPosition()); assertEquals(MusicService.SHUFFLE_MODE_SMART, n.shuffleMode); assertEquals(2, n.repeatMode)
        // playNext on the new service carries on along the saved shuffle order.
        assertEquals(history, n.playedHistory); n.playNext(); assertEquals(next, n.currentPosition)
    }

    @Test
    fun aSongAddedToMediaStoreReloadsTheListAndKeepsTheCurrentSong() {
        // The extended widget is placed before start, so it follows the service's list.
        val ext = HomeScreen.place(MusicWidgetExtended::class.java)
        val screen = start(); screen.tap(R.id.btnNext)
        // Cuatro is the newest song, so after the reload it is first and Dos moves from index 1 to
        // 2.
        TestSongs.mp3(File(dir, "Cuatro.mp3"), "Cuatro", "Beto"); MediaStoreProvider.instance?.rescan()
        assertTrue(Device.waitFor { s.musicList.size == 4 }); Device.settle()
        assertEquals("Dos", s.song()); assertEquals(2, s.currentPosition); assertEquals("Dos", screen.findViewById<TextView>(R.id.tvCurrentTitle).text.toString())
        // The reload leaves the played history empty.
        assertEquals(listOf<Int>(), s.playedHistory)
        val list = ext.findViewById<ListView>(R.id.widgetListView)
        // The widget shows all four songs, and tapping its first row plays Cuatro.
        assertEquals(4, list.childCount); list.performItemClick(list.getChildAt(0), 0, 0); Device.settle(); assertEquals("Cuatro", s.song())
        // A destroyed service no longer follows the library.
        val old = s; Device.service.destroy()
        TestSongs.mp3(File(dir, "Cinco.mp3"), "Cinco", "Beto"); MediaStoreProvider.instance?.rescan(); Device.settle(1000)
        // The destroyed service keeps its old list of 4 after Cinco is added.
        assertEquals(4, old.musicList.size)
    }

    @Test
    fun notificationAndMediaSessionControlsDrivePlayback() {
        start()
        val notification = shadowOf(s).lastForegroundNotification
        // Controls the media session through the token carried in the notification.
        val session = MediaSessions.controls(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java)!!)
        fun press(i: Int) { notification.actions[i].actionIntent.send(); Device.settle() }
        session.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); Device.play(500); assertTrue(s.isPlaying)
        // Notification actions: 0 is previous, 1 is play/pause, 2 is next.
        press(1); assertFalse(s.isPlaying); press(1); assertTrue(s.isPlaying); press(2); assertEquals("Dos", s.song()); press(0); assertEquals("Tres", s.song()); press(1); assertFalse(s.isPlaying)
        assertEquals("Tres", shadowOf(s).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        session.play(); Device.settle(); assertTrue(s.isPlaying)
        session.seekTo(20000); Device.settle(); assertEquals(20000, s.getCurrentStreamPosition())
        // 20 s into Tres, "previous" restarts it at 0 instead of changing song.
        session.previous(); Device.settle(); assertEquals("Tres", s.song()); assertEquals(0, s.getCurrentStreamPosition())
        session.next(); Device.settle(); assertEquals("Dos", s.song())
        session.pause(); Device.settle(); assertFalse(s.isPlaying)
    }
}
