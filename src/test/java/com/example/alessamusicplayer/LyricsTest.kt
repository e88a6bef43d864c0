package com.example.alessamusicplayer

import android.graphics.Color
import android.widget.ImageButton
import android.widget.TextView
import host.Device
import host.LrclibServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = LrclibServer(File("stubs/lrclib/lyrics.json"))
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()

    private val setting = System.getProperty("lrclib.url")
    @Before fun lrclib() { server.start(); System.setProperty("lrclib.url", server.url) }
    @After fun stop() { server.stop(); System.setProperty("lrclib.url", setting ?: "") }

    /**
     * Builds the song folder, starts the app on it and returns the folder.
     */
    private fun start(vararg songs: Pair<String, String>) = TestSongs.folder(File(tmp.root, "m"), *songs).also { app = Device.start(it) }
    private fun texts() = Device.texts(Device.topWindow(activity))
    private fun shown(text: String) = assertTrue("$text in ${texts()}", Device.waitFor { text in texts() })
    private fun line(text: String) = Device.views(Device.topWindow(activity)).first { (it as? TextView)?.text == text } as TextView
    /**
     * A song's cache files sit in cacheDir and are named "<name>.…cache.json". The !! fails if
     * cacheDir cannot be listed.
     */
    private fun cache(name: String) = activity.cacheDir.listFiles()!!.filter { it.name.startsWith("$name.") && it.name.endsWith(".cache.json") }

    @Test
    fun lrcBesideSongIsShownAndFollowsPlayback() {
        // The .lrc name is the title with spaces turned into underscores.
        File(start("Mi Cancion" to "Yo"), "Mi_Cancion.lrc").writeText("[00:00.50]Uno\n[00:03.00]Dos\n[00:06.00]Tres\n")
        Device.tap(activity, "btnLyrics")
        assertEquals(listOf("Mi Cancion", "💾 LOCAL", "☑ Confirmar", "1/1", "Uno", "Dos", "Tres"), texts())
        Device.tap(activity, "btnPlayPause"); Device.play(3500)
        // At 3.5 s the current line is Dos, which starts at 3.00, and it is drawn white.
        assertEquals(Color.WHITE, line("Dos").currentTextColor)
        Device.play(3000)
        assertEquals(Color.WHITE, line("Tres").currentTextColor)
        // At 6.5 s Tres, which starts at 6.00, is white, and the line before it has faded to
        // #77FFFFFF.
        assertEquals(Color.parseColor("#77FFFFFF"), line("Dos").currentTextColor)
    }

    @Test
    fun onlineResultsAreCachedConfirmedAsLrcAndDeleted() {
        val dir = start("Luz de Neon" to "Los Satelites")
        val lrc = File(dir, "Luz_de_Neon.lrc")
        Device.tap(activity, "btnLyrics")
        shown("☁ ONLINE | Los Satelites - Luz de Neon")
        // The server has two results for this song, and the first one shows, as "1/2".
        assertTrue("1/2" in texts() && "Se enciende la calle cuando cae la tarde" in texts())
        val cache = cache("Luz_de_Neon").single()
        // One cache file holds the text of both results.
        assertTrue(cache.readText().let { "Se enciende la calle" in it && "Solo una guitarra" in it })
        Device.tap(activity, "⏭"); shown("☁ ONLINE | Los Satelites - Luz de Neon (Acustico)")
        // ⏭ goes to result 2 and then wraps back to result 1.
        Device.tap(activity, "⏭"); shown("☁ ONLINE | Los Satelites - Luz de Neon")
        Device.tap(activity, "☑ Confirmar")
        // Confirming writes the timed lines into the .lrc and deletes the cache file.
        assertEquals("[00:05.20]Se enciende la calle cuando cae la tarde", lrc.readLines()[0])
        assertFalse(cache.exists())
        assertTrue(texts().containsAll(listOf("💾 LOCAL", "✅ Confirmada", "1/1")))
        // The first visible image button deletes the .lrc, and the screen falls back to the online
        // result.
        Device.views(Device.topWindow(activity)).first { it is ImageButton && it.isShown }.performClick() // the delete button
        assertFalse(lrc.exists())
        shown("☁ ONLINE | Los Satelites - Luz de Neon")
        // An .lrc placed while the online lyrics are held in memory is shown when lyrics open again.
        lrc.writeText("[00:01.00]Mi propia letra\n"); Device.tap(activity, "btnLyrics")
        shown("💾 LOCAL"); assertTrue("Mi propia letra" in texts())
    }

    @Test
    fun plainOnlineLyricsAndPrefetchedCacheReadBackByNewScreen() {
        start("Luz de Neon" to "Los Satelites", "Camino Lento" to "Marea Azul", "Otra" to "Nadie")
        Device.tap(activity, "btnNext"); Device.settle(0); Device.tap(activity, "btnLyrics")
        shown("☁ ONLINE | Marea Azul - Camino Lento")
        // For plain lyrics the screen draws this untimed line white.
        assertEquals(Color.WHITE, line("Voy por un camino lento").currentTextColor)
        // The next song's lyrics were fetched ahead into the cache file, which a new screen reads back.
        assertTrue(Device.waitFor { cache("Luz_de_Neon").isNotEmpty() })
        // Confirmed plain lyrics are saved untimed, and a new screen reads them back as plain.
        Device.tap(activity, "☑ Confirmar"); shown("💾 LOCAL")
        // recreate() builds a new activity, so the lyrics must be read back from disk, not from
        // memory.
        Device.tap(activity, "back"); app.recreate(); Device.settle()
        Device.tap(activity, "btnLyrics"); shown("💾 LOCAL"); Device.settle()
        assertEquals(Color.WHITE, line("Voy por un camino lento").currentTextColor)
        Device.views(Device.topWindow(activity)).last { it is ImageButton }.performClick() // the side "next" button
        // "(CACHE)" shows that this result was read from the file fetched ahead of time.
        shown("☁ ONLINE (CACHE) | Los Satelites - Luz de Neon")
        assertTrue("Y el ruido del tren se parece a tu voz" in texts())
    }

    @Test
    fun songsOfOneFileNameInTwoFoldersKeepTheirOwnLyrics() {
        // Two songs share the file name intro.mp3 in different folders. Each must get its own
        // lyrics, so the second does not show the first one's lyrics.
        TestSongs.mp3(File(tmp.root, "m/a/intro.mp3"), "Luz de Neon", "Los Satelites", addedAt = 1_700_000_000_000)
        TestSongs.mp3(File(tmp.root, "m/b/intro.mp3"), "Sin Letra", "Nadie", addedAt = 1_700_000_060_000)
        app = Device.start(File(tmp.root, "m"))
        Device.tap(activity, "btnNext"); Device.tap(activity, "btnLyrics")
        shown("Se enciende la calle cuando cae la tarde")
        Device.tap(activity, "btnNext")
        shown("No se encontró letra para esta canción")
    }

    @Test
    fun anLrcThatCannotBeReadLeavesTheNoLyricsMessage() {
        // A directory sits at the .lrc path, so reading it as text fails.
        File(start("Rota" to "Nadie"), "Rota.lrc").mkdir()
        Device.tap(activity, "btnLyrics")
        shown("No se encontró letra para esta canción")
    }

    @Test
    fun noLyricsMessageNamesTheLrcAndRetryFindsIt() {
        val dir = start("Sin Letra" to "Nadie")
        Device.tap(activity, "btnLyrics")
        shown("No se encontró letra para esta canción")
        // The message gives the folder path and, on the next line, the .lrc name it looks for.
        assertTrue("$dir/\nSin_Letra.lrc" in texts())
        File(dir, "Sin_Letra.lrc").writeText("[00:01.00]Ahora si\n")
        Device.tap(activity, "🔄 REINTENTAR BÚSQUEDA")
        shown("💾 LOCAL"); assertTrue("Ahora si" in texts())
    }
}
