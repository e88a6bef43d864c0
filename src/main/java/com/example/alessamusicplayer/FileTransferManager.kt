/*
 * Moves audio files between two devices over a direct TCP socket, using the Firebase node
 * rooms/<roomId>/transfer to publish the sender's address. The sender opens a server socket on a
 * free port, writes its ip and port to that node, waits for one connection, then streams a file
 * count, then each file's name, length and bytes, ending with an EOF_TRANSFER marker. The receiver
 * reads the node once, connects, and writes each file into the public Music folder, skipping names
 * already there. Both sides report through TRANSFER_UPDATE broadcasts and share the socket fields
 * and the cancel flag, which closeSockets sets.
 */
package com.example.alessamusicplayer

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

class FileTransferManager(private val context: Context) {

    private val dbRef = FirebaseDatabase.getInstance().reference.child("rooms")
    private var serverSocket: ServerSocket? = null
    private var clientSocket: Socket? = null

    /**
     * Volatile because closeSockets may set it from another thread while a worker loop reads it.
     * Each start method resets it to false.
     */
    @Volatile private var isCancelled = false

    // ENVIAR
    fun startSending(roomId: String, filePaths: List<String>) {
        isCancelled = false
        Thread {
            try {
                // The system property transfer.ip, when set, is the address published.
                val ip = System.getProperty("transfer.ip") ?: getLocalIpAddress() ?: throw Exception("IP no encontrada")
                // Port 0 lets the system choose a free port, which is read back on the next line
                // and published.
                serverSocket = ServerSocket(0)
                val port = serverSocket!!.localPort

                // The address is written before accept blocks, so a receiver can look it up. If
                // the receiver reads before this write arrives, it finds no data and reports "Sala
                // no encontrada".
                dbRef.child(roomId).child("transfer").setValue(mapOf("ip" to ip, "port" to port))

                // Blocks until one receiver connects. When closeSockets closes the server socket,
                // this throws, and the catch stays silent because the flag is already set.
                clientSocket = serverSocket!!.accept()
                val out = DataOutputStream(clientSocket!!.getOutputStream())

                // The count includes paths that are skipped later for not existing. For example,
                // with 3 paths and 1 missing, the receiver shows a total of 3 but finishes with
                // current 2.
                out.writeInt(filePaths.size)
                out.flush()

                broadcastUpdate("START", "", 0, filePaths.size)

                for ((index, path) in filePaths.withIndex()) {
                    if (isCancelled) break

                    val file = File(path)
                    if (!file.exists()) continue

                    broadcastUpdate("PROGRESS", file.name, index + 1, filePaths.size)

                    out.writeUTF(file.name)
                    // The receiver reads exactly this many bytes before it expects the next name,
                    // so the length and the bytes sent must agree.
                    out.writeLong(file.length())

                    // use closes the file even when a write fails because the receiver went away.
                    FileInputStream(file).use { fis ->
                        val buffer = ByteArray(64 * 1024)
                        var read: Int
                        // The also block stores the byte count in read, so a return of -1 ends the
                        // loop.
                        while (fis.read(buffer).also { read = it } != -1) {
                            if (isCancelled) break
                            out.write(buffer, 0, read)
                        }
                    }
                    out.flush()
                }

                // The end marker is sent only after a full run. On cancel, the finally block
                // closes the socket, and the receiver's next read fails instead.
                if (!isCancelled) {
                    out.writeUTF("EOF_TRANSFER")
                    out.flush()
                    broadcastUpdate("FINISHED", "", filePaths.size, filePaths.size)
                }

            } catch (e: Exception) {
                // Exceptions after a cancel come from the sockets being closed on purpose, so only
                // unexpected failures are reported.
                if (!isCancelled) broadcastUpdate("CANCELLED", "Conexión cortada", 0, 0)
            } finally {
                closeSockets()
            }
        }.start()
    }

    // RECIBIR
    fun startReceiving(roomId: String) {
        isCancelled = false
        dbRef.child(roomId).child("transfer").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val ip = snapshot.child("ip").value?.toString()
                val port = snapshot.child("port").value?.toString()?.toIntOrNull()

                // The port is parsed from text, so a number stored as a Long in the database is
                // still accepted. The download runs on its own thread because network calls cannot
                // run in this callback.
                if (ip != null && port != null) connectAndDownload(ip, port) else broadcastUpdate("CANCELLED", "Sala no encontrada", 0, 0)
            }
            override fun onCancelled(error: DatabaseError) { broadcastUpdate("CANCELLED", error.message, 0, 0) }
        })
    }

    private fun connectAndDownload(ip: String, port: Int) {
        Thread {
            try {
                clientSocket = Socket(ip, port)
                val input = DataInputStream(clientSocket!!.getInputStream())

                val totalFiles = input.readInt()
                broadcastUpdate("START", "Conectado...", 0, totalFiles)

                val musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                if (!musicDir.exists()) musicDir.mkdirs()

                var fileCount = 0

                while (!isCancelled) {
                    val fileName = input.readUTF()
                    if (fileName == "EOF_TRANSFER") {
                        broadcastUpdate("FINISHED", "", fileCount, totalFiles)
                        break
                    }

                    val fileSize = input.readLong()
                    // fileCount also counts duplicates that are skipped, so PROGRESS and SKIPPED
                    // share one running position.
                    fileCount++
                    broadcastUpdate("PROGRESS", fileName, fileCount, totalFiles)

                    // Only the last path segment is used so the file stays inside the music folder
                    val outputFile = File(musicDir, File(fileName).name)

                    // --- VERIFICACIÓN DE DUPLICADOS ---
                    if (outputFile.exists()) {
                        // Si ya existe, leemos el stream para "avanzar" pero no guardamos
                        val buffer = ByteArray(64 * 1024)
                        // The bytes of an existing file are read and discarded so the stream lines
                        // up at the next name. For example, with a fileSize of 100000, the first
                        // read asks for 65536 bytes and the second for 34464.
                        var bytesRead = 0
                        var totalRead = 0L

                        while (totalRead < fileSize) {
                            bytesRead = input.read(buffer, 0, minOf(buffer.size.toLong(), fileSize - totalRead).toInt())
                            if (bytesRead == -1) break
                            totalRead += bytesRead
                        }

                        broadcastUpdate("SKIPPED", fileName, fileCount, totalFiles)
                        continue // Pasamos al siguiente archivo sin guardar este
                    }

                    val fos = FileOutputStream(outputFile)
                    val buffer = ByteArray(64 * 1024)
                    var bytesRead = 0
                    var totalRead = 0L

                    try {
                        while (totalRead < fileSize && !isCancelled) {
                            // Caps each read at the bytes left in this file, so the next file's
                            // header is never consumed.
                            val read = if (fileSize - totalRead > buffer.size) buffer.size else (fileSize - totalRead).toInt()
                            bytesRead = input.read(buffer, 0, read)
                            if (bytesRead == -1) break
                            fos.write(buffer, 0, bytesRead)
                            totalRead += bytesRead
                        }
                    } finally {
                        fos.close()
                        // A file cut short by a cancel or a lost connection is removed, so a later
                        // transfer receives it again instead of skipping it as a duplicate.
                        if (totalRead < fileSize) outputFile.delete()
                    }

                    // Only complete files are handed to the media scanner, so the media library
                    // picks up each new track.
                    if (totalRead == fileSize) MediaScannerConnection.scanFile(context, arrayOf(outputFile.absolutePath), arrayOf("audio/*"), null)
                }

            } catch (e: Exception) {
                if (!isCancelled) broadcastUpdate("CANCELLED", "Conexión cortada", 0, 0)
            } finally {
                closeSockets()
            }
        }.start()
    }

    /**
     * Sends an intent with the action TRANSFER_UPDATE. The status values used are START, PROGRESS,
     * SKIPPED, FINISHED and CANCELLED, and current and total are 0 on CANCELLED.
     */
    private fun broadcastUpdate(status: String, name: String, current: Int, total: Int) {
        val intent = Intent("TRANSFER_UPDATE")
        intent.putExtra("status", status)
        intent.putExtra("name", name)
        intent.putExtra("current", current)
        intent.putExtra("total", total)
        context.sendBroadcast(intent)
    }

    /**
     * Returns the first non-loopback IPv4 address, in the order the interfaces are listed. It
     * returns null if there is none or if listing the interfaces throws.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (intf in Collections.list(interfaces)) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) return addr.hostAddress
                }
            }
        } catch (e: Exception) { }
        return null
    }

    /**
     * Sets the flag before closing so that worker loops stop and their catch blocks stay quiet.
     * Closing the sockets unblocks a pending accept or read, and both workers call this from their
     * finally blocks.
     */
    fun closeSockets() {
        isCancelled = true
        try { serverSocket?.close() } catch (e: Exception) {}
        try { clientSocket?.close() } catch (e: Exception) {}
    }
}
