package com.example.alessamusicplayer

import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory

/** Makes real MP3 files for the tests: silent MPEG frames of the given length with ID3 tags and cover art. */
object TestSongs {
    // MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: 104-byte frames of 1152 samples each.
    private val header = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x10, 0xC0.toByte())

    fun mp3(file: File, title: String, artist: String, album: String = "Album", seconds: Int = 40, addedAt: Long = System.currentTimeMillis(), art: Boolean = true): File {
        Logger.getLogger("org.jaudiotagger").level = Level.OFF
        file.parentFile.mkdirs()
        val frame = ByteArray(104).also { header.copyInto(it) }
        file.outputStream().buffered().use { out -> repeat(seconds * 44100 / 1152 + 1) { out.write(frame) } }
        val audio = AudioFileIO.read(file)
        audio.tagOrCreateAndSetDefault.apply {
            setField(FieldKey.TITLE, title); setField(FieldKey.ARTIST, artist); setField(FieldKey.ALBUM, album)
            if (art) setField(ArtworkFactory.getNew().apply { binaryData = File("src/main/res/mipmap/ic_launcher.png").readBytes(); mimeType = "image/png"; pictureType = 3 })
        }
        audio.commit()
        file.setLastModified(addedAt)
        return file
    }

    /** A silent, untagged WAV file: 8 kHz, 16-bit mono. */
    fun wav(file: File, seconds: Int = 40): File {
        val size = seconds * 16000; file.parentFile.mkdirs()
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(size)
        file.outputStream().use { it.write(header.array()); it.write(ByteArray(size)) }
        return file
    }

    /** Songs a, b, c ... in one folder, the last one added newest. */
    fun folder(dir: File, vararg songs: Pair<String, String>): File {
        songs.forEachIndexed { i, (title, artist) -> mp3(File(dir, "${title.replace(' ', '_')}.mp3"), title, artist, addedAt = 1_700_000_000_000 + i * 60_000L) }
        return dir
    }
}
