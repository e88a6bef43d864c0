/*
 * Runs the whole broadcast flow in one Robolectric test. A fake recording source supplies one
 * fixed PCM block. The test taps through the broadcast dialog and reads the six-digit room code
 * shown on screen. A second WebRTCManager then joins that room, and the test checks that the first
 * buffer handed to the audio track shadow is byte for byte the captured block. Last, it checks
 * that the room node exists in Firebase while broadcasting and is gone once broadcasting stops.
 */
package com.example.alessamusicplayer

import android.app.Notification
import com.google.firebase.database.FirebaseDatabase
import host.Device
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class BroadcastTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun listenerHearsWhatTheBroadcasterCaptures() {
        // What the device plays: the same known block of PCM, at the pace of 48 kHz stereo 16-bit.
        val pcm = ByteArray(3840) { (it * 7 % 251).toByte() }
        // Each read sleeps 20 ms and returns at most 3840 bytes. At 48 kHz stereo 16-bit a frame
        // is 4 bytes, so 3840 bytes is 960 frames, which is 20 ms of audio.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); pcm.copyInto(b, off, 0, minOf(n, pcm.size)); return minOf(n, pcm.size) }
        } }
        // A thread-safe list, so the audio listener can add buffers while the test polls the list
        // without a lock.
        val heard = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> heard.add(data) }
        val activity = Device.start(TestSongs.folder(File(tmp.root, "music"), "Uno" to "Ana")).get()

        fun tap(vararg names: String) = names.forEach { Device.tap(activity, it); Device.settle() }
        tap("btnBroadcast", "Transmitir lo que suena")
        // Searches every text in the top window for the room-code line. firstNotNullOf throws if
        // no text matches, which fails the test at this step.
        val code = Device.texts(Device.topWindow(activity)).firstNotNullOf { Regex("Código de la sala: (\\d{6})").find(it) }.groupValues[1]
        assertEquals("Transmitiendo: sala $code", activity.findViewById<android.view.View>(R.id.btnBroadcast).contentDescription)
        assertEquals("Modo DJ Activado", shadowOf(Device.service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        val listener = WebRTCManager(RuntimeEnvironment.getApplication())
        listener.joinRoom(code)
        assertTrue(Device.waitFor { heard.isNotEmpty() })
        // Only the first buffer heard is compared with the captured block.
        assertTrue(pcm.contentEquals(heard.first()))

        // get() answers later. The success listener sets found, and settle(50) runs pending work
        // first, so an answer that arrives after that reads as false.
        fun roomExists(): Boolean { var found = false; FirebaseDatabase.getInstance().getReference("rooms").child(code).get().addOnSuccessListener { found = it.exists() }; Device.settle(50); return found }
        assertTrue(roomExists())
        // "OK" closes the room-code dialog, and the second tap on btnBroadcast ends the broadcast.
        tap("OK", "btnBroadcast")
        assertFalse(roomExists())
        assertEquals("Modo DJ", activity.findViewById<android.view.View>(R.id.btnBroadcast).contentDescription)
        listener.stop()
    }
}
