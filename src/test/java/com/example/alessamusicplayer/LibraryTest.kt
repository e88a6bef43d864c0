/*
 * Drives the library screen, playlists, song options, the queue and sorting through taps on the
 * main screen. Each test then checks the rows shown, the service's play queue and the files on
 * disk. start() writes four tagged MP3s into two folders with rising added-at times and launches
 * the app on them. The helpers read the top window's texts and rows, and count refresh broadcasts.
 * quiet() uses those counts to show that library refreshes come to rest.
 */
package com.example.alessamusicplayer

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import host.Device
import host.MediaStoreProvider
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Play all, the library dialog, playlists, song options and the queue, driven from the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LibraryTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var a: MainActivity
    private lateinit var rock: File
    private lateinit var pop: File
    /**
     * The !! throws if the activity has no bound service yet.
     */
    private val service get() = a.musicService!!
    /**
     * The titles in A-Z order. rows() uses them to tell song rows from other text.
     */
    private val songs = listOf("Cuatro", "Dos", "Tres", "Uno")

    /** Four songs, two folders, two artists; Uno is the oldest, Cuatro the newest. */
    private fun start() {
        rock = File(tmp.root, "Rock"); pop = File(tmp.root, "Pop")
        // Each song's addedAt is 60 000 ms later than the one before. Newest first, the order is
        // therefore Cuatro, Tres, Dos, Uno.
        listOf(Triple(rock, "Uno", "Ana"), Triple(rock, "Dos", "Ana"), Triple(pop, "Tres", "Beto"), Triple(pop, "Cuatro", "Beto")).forEachIndexed { i, (dir, t, artist) ->
            TestSongs.mp3(File(dir, "${t.lowercase()}.mp3"), t, artist, addedAt = 1_700_000_000_000 + i * 60_000L)
        }
        a = Device.start(tmp.root).get()
    }

    /**
     * Each tap is followed by settle(50), so the UI work it starts has run before the next step.
     */
    private fun tap(vararg steps: String) = steps.forEach { Device.tap(a, it); Device.settle(50) }
    private fun shown() = Device.texts(Device.topWindow(a))
    /** The song titles the top window shows, in order (not what is typed in a text box). */
    private fun rows() = Device.views(Device.topWindow(a)).filter { it is TextView && it !is EditText && it.isShown }
        .map { (it as TextView).text.toString() }.filter { it in songs || it.endsWith("2") }
    private fun queue() = service.musicList.map { it.title }
    private fun title() = a.findViewById<TextView>(R.id.tvCurrentTitle).text.toString()
    private fun tag(f: File) = AudioFileIO.read(f).tag.getFirst(FieldKey.TITLE)
    /**
     * Counts every refresh broadcast the app has sent since the test began, not only new ones.
     */
    private fun refreshes() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.count { it.action == "ALESSA_REFRESH_LIBRARY" }
    /** Runs the main thread one task at a time, so that a reload loop cannot hold the test. */
    private fun run(ms: Long) { val end = System.currentTimeMillis() + ms; val l = shadowOf(Looper.getMainLooper()); while (System.currentTimeMillis() < end) if (l.isIdle) Thread.sleep(10) else l.runOneTask() }
    /** The library broadcasts stop coming: a refresh that reloads on its own broadcast never lets them stop. */
    private fun quiet() = (1..10).any { val n = refreshes(); run(700); n == refreshes() }

    @Test
    fun playAllMakesTheWholeLibraryThePlayListNewestFirst() {
        start()
        // Playing Uno from Ana's artist list makes her two songs the queue, newest first. Play all
        // must then replace that queue.
        tap("btnShowPlaylist", "btnTabArtists", "Ana", "Uno", "back", "back")
        assertEquals(listOf("Dos", "Uno"), queue())
        tap("btnPlayAll")
        assertEquals(listOf("Cuatro", "Tres", "Dos", "Uno"), queue())
        assertTrue(service.isPlaying); assertEquals(0, service.currentPosition); assertEquals("Cuatro", title())
    }

    @Test
    fun libraryShowsTabsDetailListsSearchMarksAndPlaysTheListShown() {
        start(); File(rock, "uno.lrc").writeText("[00:01.00]Hola\n")
        tap("btnShowPlaylist")
        // The songs tab lists titles A-Z.
        assertEquals(listOf("Cuatro", "Dos", "Tres", "Uno"), rows())
        // Only Uno has an .lrc beside it, so exactly one "≡" mark shows. All four play counts
        // start at 0.
        assertEquals(listOf("≡"), shown().filter { it == "≡" }); assertEquals(4, shown().count { it == "0 🎧" })
        tap("btnTabArtists"); assertEquals(listOf("Ana", "Beto"), shown().takeLast(2))
        tap("Beto"); assertEquals(listOf("Cuatro", "Tres"), rows())
        tap("back", "btnTabFolders"); assertEquals(listOf("Pop", "Rock"), shown().takeLast(2))
        tap("Rock"); assertEquals(listOf("Dos", "Uno"), rows())
        tap("back"); assertEquals("Rock", shown().last())
        // The filter "un" matches Uno only, so only the Rock folder stays on the folders tab.
        tap("type=un"); assertEquals("Rock", shown().last()); assertFalse("Pop" in shown())
        tap("btnTabArtists"); assertEquals("Ana", shown().last()); assertFalse("Beto" in shown())
        tap("btnTabSongs"); assertEquals(listOf("Uno"), rows())
        // "type=" clears the search. Playing Tres then makes the whole A-Z list the queue.
        tap("type=", "Tres")
        assertEquals(songs, queue()); assertEquals("Tres", title()); assertTrue(service.isPlaying)
        // 31 s of play passes the 30 s play threshold. Tres, third in A-Z order, now shows 1 play.
        Device.play(31_000); tap("btnTabSongs")
        assertEquals(listOf("0 🎧", "0 🎧", "1 🎧", "0 🎧"), shown().filter { it.endsWith("🎧") })
    }

    @Test
    fun playlistGetsSongsLosesOneIsPlayedRenamedAndDeleted() {
        start()
        // Creates the list Fiesta, opens it and opens the song picker.
        tap("btnShowPlaylist", "btnTabPlaylists", "+ Nueva Lista", "type=Fiesta", "OK", "Fiesta", "Añadir canciones")
        assertEquals(listOf("Cuatro - Beto", "Dos - Ana", "Tres - Beto", "Uno - Ana"), shown().filter { " - " in it })
        // The songs are picked Tres first, yet the list shows Dos before Tres.
        tap("Tres - Beto", "Dos - Ana", "Aceptar")
        assertEquals(listOf("Dos", "Tres"), rows())
        // The first "—" matched belongs to the Dos row, so Dos is removed.
        tap("—"); assertEquals(listOf("Tres"), rows())
        tap("Tres"); assertEquals(listOf("Tres"), queue()); assertEquals("Tres", title())
        tap("back", "long=Fiesta", "Renombrar", "type=Verano", "OK")
        assertEquals(listOf("+ Nueva Lista", "Verano"), shown().takeLast(2))
        // A playlist is stored under its name as a list of absolute paths. Renaming keeps those
        // paths.
        assertEquals(mapOf("Verano" to listOf(File(pop, "tres.mp3").absolutePath)), service.getPlaylists())
        // The second "Eliminar" confirms the delete.
        tap("long=Verano", "Eliminar", "Eliminar")
        assertEquals("+ Nueva Lista", shown().last()); assertTrue(service.getPlaylists().isEmpty())
    }

    @Test
    fun songOptionsEditTagsMoveAndDeleteTheFiles() {
        start()
        // The new title is written into the file's tag. waitFor covers the write and the reload
        // that follows it.
        tap("btnShowPlaylist", "long=Dos", "Editar etiquetas", "type=Dos2", "Guardar")
        assertTrue(Device.waitFor { "Dos2" in rows() })
        assertEquals("Dos2", tag(File(rock, "dos.mp3")))
        // Picking "📁 Pop" moves the file, keeping its tags.
        tap("long=Uno", "Mover a carpeta", "📁 Pop")
        val moved = File(pop, "uno.mp3")
        assertTrue(Device.waitFor { moved.isFile && !File(rock, "uno.mp3").exists() })
        assertEquals("Uno", tag(moved))
        tap("Uno"); Device.play(2000)
        // The queue entry now holds the moved path, and 2 s of playback from it pass 1000 ms.
        assertEquals(moved.absolutePath, service.musicList[service.currentPosition].path)
        assertTrue(service.isPlaying); assertTrue(service.getCurrentStreamPosition() >= 1000)
        tap("long=Tres", "Eliminar", "Eliminar")
        assertTrue(Device.waitFor { "Tres" !in rows() })
        assertFalse(File(pop, "tres.mp3").exists()); assertEquals(listOf("Cuatro", "Dos2", "Uno"), rows())
        // Deleting the song that is paused loads the next one, still paused.
        tap("btnPlayPause", "long=Uno", "Eliminar", "Eliminar"); Device.play(1000)
        assertFalse(moved.exists()); assertFalse(service.isPlaying); assertTrue(title() != "Uno")
    }

    @Test
    fun tagsOfAWavSongAreWrittenInItsOwnFormat() {
        // The WAV is written before start(), so the first library scan already includes it.
        val wav = TestSongs.wav(File(tmp.root, "Rock/cinco.wav"))
        start()
        tap("btnShowPlaylist", "long=cinco", "Editar etiquetas", "type=Cinco2", "Guardar")
        assertTrue(Device.waitFor { "Cinco2" in rows() })
        assertEquals("Cinco2", tag(wav))
    }

    /** Titles of the queue rows drawn as the song that plays. */
    private fun marked() = Device.views(Device.topWindow(a)).filter { (it.background as? ColorDrawable)?.color == 0x40FFFFFF }
        .map { ((it as ViewGroup).getChildAt(0) as TextView).text.toString() }

    @Test
    fun queueMarksTheSongThatPlaysPlaysATapAndReopensAfterOptions() {
        start()
        // Tapping the next-song label opens the queue.
        tap("tvNextSong")
        assertEquals(listOf("Cuatro", "Tres", "Dos", "Uno"), rows()); assertEquals(listOf("Cuatro"), marked())
        tap("Dos")
        // Tapping a queue row plays it and closes the queue, so the activity's own window is on
        // top again.
        assertEquals("Dos", title()); assertTrue(service.isPlaying); assertEquals(a.window.decorView, Device.topWindow(a))
        tap("tvNextSong"); assertEquals(listOf("Dos"), marked())
        tap("long=Uno", "Editar etiquetas", "type=Uno2", "Guardar")
        // After the tag edit the reopened queue shows Uno2, and the mark still sits on Dos.
        assertTrue(Device.waitFor { rows() == listOf("Cuatro", "Tres", "Dos", "Uno2") })
        assertEquals(listOf("Dos"), marked()); assertEquals("Uno2", tag(File(rock, "uno.mp3")))
    }

    @Test
    fun sortFlipsItsDirectionKeepsItWhileSearchingAndTypingLeavesThePlayListAlone() {
        start()
        // On the A-Z list, the first pick of "A-Z / Z-A" flips it to Z-A.
        tap("btnShowPlaylist", "btnSort", "A-Z / Z-A"); assertEquals(listOf("Uno", "Tres", "Dos", "Cuatro"), rows())
        tap("type=u"); assertEquals(listOf("Uno", "Cuatro"), rows())
        // "Recientes" sorts newest first. Picking it again reverses to oldest first, and the
        // search filter stays applied both times.
        tap("btnSort", "Recientes"); assertEquals(listOf("Cuatro", "Uno"), rows())
        tap("btnSort", "Recientes"); assertEquals(listOf("Uno", "Cuatro"), rows())
        tap("type=", "Tres"); Device.play(31_000)
        // Tres is the only song with a play, so "Más Escuchadas" puts it first.
        tap("btnSort", "Más Escuchadas"); assertEquals("Tres", rows().first())
        tap("btnSort", "A-Z / Z-A", "Dos", "type=u", "back", "btnNext")
        // After these steps the queue is still the A-Z list set when Tres was played. Neither
        // re-sorting nor typing a search replaced it.
        assertEquals("Tres", title()); assertEquals(songs, queue())
    }

    @Test
    fun renameRefusesAUsedNameAndASongGoesIntoAListOnce() {
        start()
        tap("btnShowPlaylist", "btnTabPlaylists", "+ Nueva Lista", "type=A", "OK", "+ Nueva Lista", "type=B", "OK")
        // Dos is added to A twice, but A holds it only once.
        repeat(2) { tap("btnTabSongs", "long=Dos", "Añadir a lista", "A") }
        tap("btnTabPlaylists", "long=A", "Renombrar", "type=B", "OK")
        // Renaming A to the existing name B is refused with this toast, and both lists keep their
        // contents.
        assertEquals("Ya existe una lista con ese nombre", ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf("A" to listOf(File(rock, "dos.mp3").absolutePath), "B" to emptyList<String>()), service.getPlaylists())
    }

    @Test
    fun aLibraryChangeRefreshesTheOpenListOnceWithoutALoop() {
        start()
        // This tap has no settle, so quiet() is the first thing to run the main looper afterwards.
        Device.tap(a, "btnShowPlaylist")
        assertTrue(quiet())
        // The tag edit changes the library while Ana's song list is open.
        tap("btnTabArtists", "Ana", "long=Dos", "Editar etiquetas", "type=Dos2", "Guardar")
        assertTrue(Device.waitFor { rows() == listOf("Dos2", "Uno") })
        // The file is deleted and MediaStore rescans, so the open list must drop Uno.
        File(rock, "uno.mp3").delete(); MediaStoreProvider.instance!!.rescan()
        assertTrue(Device.waitFor { rows() == listOf("Dos2") })
        // After both changes the refresh broadcasts must come to rest again.
        assertTrue(quiet())
    }
}
