/*
 * Sends songs between the app's screen and a second FileTransferManager in the same process, and
 * the two sides meet through a six-digit room code. Progress is read from TRANSFER_UPDATE
 * broadcasts recorded by the shadow application and from the transfer button's content
 * description. Received files must land in the public Music directory and be reported to
 * MediaScannerShadow.
 */
package com.example.alessamusicplayer

import android.os.Environment
import android.view.View
import host.Device
import host.MediaScannerShadow
import java.io.File
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val music get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
    private lateinit var activity: MainActivity
    private lateinit var dir: File

    private fun start() { dir = TestSongs.folder(File(tmp.root, "music"), "Uno" to "Ana", "Dos" to "Beto", "Tres" to "Ana"); activity = Device.start(dir).get() }
    /**
     * The default settle waits 400 ms of real time, which lets the transfer threads move forward
     * between taps.
     */
    private fun tap(vararg names: String) = names.forEach { Device.tap(activity, it); Device.settle() }
    private fun shown() = activity.findViewById<View>(R.id.btnTransferStatus).contentDescription.toString()
    /**
     * Takes the six digits from the first shown text containing "Código de la sala: ";
     * firstNotNullOf fails the test if no text matches.
     */
    private fun shownCode() = Device.texts(Device.topWindow(activity)).firstNotNullOf { Regex("Código de la sala: (\\d{6})").find(it) }.groupValues[1]
    /** The statuses both sides have broadcast so far, in order. */
    private fun statuses() = shadowOf(app).broadcastIntents.let { all -> synchronized(all) { all.filter { it.action == "TRANSFER_UPDATE" }.map { it.getStringExtra("status") } } }
    /**
     * waitFor gives up and returns false after 10 s; the extra settle lets the screen catch up
     * with the last broadcasts before the asserts.
     */
    private fun waitFor(condition: () -> Boolean) = Device.waitFor(condition).also { Device.settle() }
    private fun scanned(name: String) = synchronized(MediaScannerShadow.scanned) { File(music, name).absolutePath in MediaScannerShadow.scanned }

    @Test
    fun picksTwoSongsAndSendsThemToAnotherDevice() {
        start()
        // Rows are picked by their "title - artist" text, and Tres is left out.
        tap("btnTransferStatus", "Enviar", "Uno - Ana", "Dos - Beto", "Aceptar")
        // This manager plays the receiving device and joins with the code the sender shows.
        FileTransferManager(app).startReceiving(shownCode())
        assertTrue(waitFor { statuses().count { it == "FINISHED" } == 2 })
        assertEquals("Transferencia completa: 2/2", shown())
        for (name in listOf("Uno.mp3", "Dos.mp3")) { assertArrayEquals(File(dir, name).readBytes(), File(music, name).readBytes()); assertTrue(scanned(name)) }
        assertFalse(File(music, "Tres.mp3").exists())
    }

    @Test
    fun receiverReportsUnknownRoomAndSkipsSongsItHas() {
        start()
        // No sender has opened room 111111, so the receiver cancels.
        tap("btnTransferStatus", "Recibir", "type=111111", "OK")
        assertEquals("Cancelada: Sala no encontrada", shown())

        // A file that is already in Music under the same name must not be overwritten.
        File(music.apply { mkdirs() }, "Uno.mp3").writeText("mine")
        // This time the second manager sends and the app receives.
        FileTransferManager(app).startSending("222222", listOf(File(dir, "Uno.mp3").path, File(dir, "Dos.mp3").path))
        Device.settle()
        tap("btnTransferStatus", "Recibir", "type=222222", "OK")
        assertTrue(waitFor { statuses().count { it == "FINISHED" } == 2 })
        assertTrue("SKIPPED" in statuses())
        assertEquals("mine", File(music, "Uno.mp3").readText())
        assertArrayEquals(File(dir, "Dos.mp3").readBytes(), File(music, "Dos.mp3").readBytes())
        assertTrue(scanned("Dos.mp3"))
    }

    @Test
    fun cancelEndsBothSides() {
        start()
        tap("btnTransferStatus", "Enviar", "Uno - Ana", "Aceptar")
        val code = shownCode()
        // OK closes the code dialog, and tapping the status button again cancels the transfer.
        tap("OK", "btnTransferStatus")
        assertEquals("Transferencia cancelada", shown())
        // The sender no longer waits: a receiver that comes with the code is cut off, not left hanging.
        FileTransferManager(app).startReceiving(code)
        assertTrue(waitFor { "CANCELLED" in statuses() })
        assertEquals("Cancelada: Conexión cortada", shown())
        assertFalse(File(music, "Uno.mp3").exists())
    }

    @Test
    fun aSongCutOffMidwayIsNotKept() {
        start()
        // A sender whose connection drops after 10 of the song's 1000 bytes.
        val sender = java.net.ServerSocket(0)
        // Announces one file of 1000 bytes, writes only 10 of them, and closes the socket when use
        // ends.
        Thread { sender.accept().use { s -> java.io.DataOutputStream(s.getOutputStream()).apply { writeInt(1); writeUTF("Corta.mp3"); writeLong(1000); write(ByteArray(10)); flush() } } }.start()
        // Points the room entry at this local socket, the way a sender would publish it.
        com.google.firebase.database.FirebaseDatabase.getInstance().reference.child("rooms/333333/transfer").setValue(mapOf("ip" to "127.0.0.1", "port" to sender.localPort))
        tap("btnTransferStatus", "Recibir", "type=333333", "OK")
        assertTrue(waitFor { "CANCELLED" in statuses() })
        assertFalse(File(music, "Corta.mp3").exists()); assertFalse(scanned("Corta.mp3"))
        sender.close()
    }
}
