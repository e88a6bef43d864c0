package com.example.alessamusicplayer

import host.Device
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun startShowsNewestSongPaused() {
        val dir = TestSongs.folder(File(tmp.root, "music"), "Uno" to "Ana", "Dos" to "Beto", "Tres" to "Ana")
        val activity = Device.start(dir).get()
        Device.waitFor { activity.findViewById<android.widget.TextView>(R.id.tvCurrentTitle).text.toString() == "Tres" }
        assertEquals("Tres", activity.findViewById<android.widget.TextView>(R.id.tvCurrentTitle).text.toString())
        assertEquals("Ana", activity.findViewById<android.widget.TextView>(R.id.tvCurrentArtist).text.toString())
        assertEquals("Siguiente: Dos", activity.findViewById<android.widget.TextView>(R.id.tvNextSong).text.toString())
        assertEquals("Play", activity.findViewById<android.view.View>(R.id.btnPlayPause).contentDescription)
    }
}
