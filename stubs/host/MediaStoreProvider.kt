// Stand-in for the device's MediaStore audio provider (authority "media"), which Robolectric lacks:
// it lists the music files under the given folders with the tags jaudiotagger reads from them.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.logging.Level
import java.util.logging.Logger
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.robolectric.Robolectric

class MediaStoreProvider : ContentProvider() {

    companion object {
        private val AUDIO = listOf("mp3", "wav", "m4a", "flac")
        var folders: List<File> = emptyList()
        var instance: MediaStoreProvider? = null

        /** Registers the provider over these folders, as the device's media provider. */
        fun register(vararg folders: File): MediaStoreProvider {
            this.folders = folders.toList()
            Logger.getLogger("org.jaudiotagger").level = Level.OFF
            return Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY).also { instance = it }
        }

        /** Length of an audio file in milliseconds, read from its frames. */
        fun durationMs(file: File): Int = (AudioFileIO.read(file).audioHeader.preciseTrackLength * 1000).toInt()
    }

    private class Row(val id: Long, val file: File, val values: Map<String, Any?>)

    // A path keeps the id it was first given; ids rise with the order files were added.
    private val ids = LinkedHashMap<String, Long>()
    private val albumIds = LinkedHashMap<String, Long>()
    private val dateAdded = HashMap<String, Long>()
    private val edits = HashMap<Long, ContentValues>()
    private var lastPaths: Set<String> = emptySet()

    override fun onCreate() = true
    /**
     * Every uri gets audio/mpeg here, while the device's provider gives a directory type for the
     * whole table and each row's own MIME type for one song.
     */
    override fun getType(uri: Uri): String = "audio/mpeg"

    /** Reads the folders again, as the media scanner does, and tells observers when files came or went. */
    fun rescan() { rows() }

    @Synchronized private fun rows(): List<Row> {
        val files = folders.flatMap { root -> root.walk().filter { it.isFile && it.extension.lowercase() in AUDIO }.toList() }.sortedBy { it.lastModified() }
        val rows = files.map { file ->
            val path = file.absolutePath
            val id = ids.getOrPut(path) { (ids.values.maxOrNull() ?: 0L) + 1 }
            val tag = try { AudioFileIO.read(file).tag } catch (e: Exception) { null }
            val album = tag?.getFirst(FieldKey.ALBUM).orEmpty()
            val values = mutableMapOf<String, Any?>(
                MediaStore.Audio.Media._ID to id, MediaStore.Audio.Media.DATA to path,
                MediaStore.Audio.Media.TITLE to (tag?.getFirst(FieldKey.TITLE)?.takeIf { it.isNotEmpty() } ?: file.nameWithoutExtension),
                MediaStore.Audio.Media.ARTIST to tag?.getFirst(FieldKey.ARTIST)?.takeIf { it.isNotEmpty() },
                MediaStore.Audio.Media.ALBUM to album.ifEmpty { null },
                MediaStore.Audio.Media.ALBUM_ID to albumIds.getOrPut(album) { albumIds.size + 1L },
                MediaStore.Audio.Media.DURATION to (try { durationMs(file).toLong() } catch (e: Exception) { 0L }),
                MediaStore.Audio.Media.DATE_ADDED to dateAdded.getOrPut(path) { file.lastModified() / 1000 },
                MediaStore.Audio.Media.IS_MUSIC to 1)
            edits[id]?.let { e -> e.keySet().forEach { values[it] = e.get(it) } }
            Row(id, file, values)
        }
        val paths = rows.map { it.file.absolutePath }.toSet()
        if (paths != lastPaths) { lastPaths = paths; context?.contentResolver?.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null) }
        return rows
    }

    private fun byUri(uri: Uri): List<Row> { val all = rows(); return if (uri.pathSegments.last() == "media") all else all.filter { it.id == ContentUris.parseId(uri) } }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        var rows = byUri(uri)
        // Only a selection that starts with DATA is used, matched against the first argument, and
        // any other selection is ignored, unlike the device's provider, which applies any SQL
        // selection.
        if (selection?.startsWith(MediaStore.Audio.Media.DATA) == true) rows = rows.filter { it.file.absolutePath == selectionArgs?.get(0) }
        // Only a DATE_ADDED sort is honoured, with ties broken by id and reversed for DESC, while
        // the device's provider sorts by any SQL order.
        if (sortOrder?.startsWith(MediaStore.Audio.Media.DATE_ADDED) == true) {
            rows = rows.sortedWith(compareBy({ it.values[MediaStore.Audio.Media.DATE_ADDED] as Long }, { it.id }))
            if (sortOrder.endsWith("DESC")) rows = rows.reversed()
        }
        val columns = projection ?: rows.firstOrNull()?.values?.keys?.toTypedArray() ?: arrayOf(MediaStore.Audio.Media._ID)
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.values[it] }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val rows = byUri(uri)
        synchronized(this) { rows.forEach { edits.getOrPut(it.id) { ContentValues() }.putAll(values) } }
        if (rows.isNotEmpty()) context?.contentResolver?.notifyChange(uri, null)
        return rows.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val removed = synchronized(this) {
            val paths = if (selection == null) ids.filterValues { uri.pathSegments.last() == "media" || it == ContentUris.parseId(uri) }.keys.toList() else listOfNotNull(selectionArgs?.firstOrNull()?.takeIf { it in ids })
            paths.onEach { File(it).delete(); ids.remove(it) }
        }
        rows()
        return removed.size
    }

    /**
     * Nothing is inserted and null comes back, whereas the device's provider adds a row and
     * returns its uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (uri.pathSegments.contains("albumart")) {
            val albumId = ContentUris.parseId(uri)
            val art = rows().filter { it.values[MediaStore.Audio.Media.ALBUM_ID] == albumId }
                .firstNotNullOfOrNull { try { AudioFileIO.read(it.file).tag?.firstArtwork?.binaryData } catch (e: Exception) { null } }
                ?: throw FileNotFoundException("No album art for $uri")
            val file = File(context!!.cacheDir, "albumart_$albumId").apply { writeBytes(art) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        val file = byUri(uri).firstOrNull()?.file ?: throw FileNotFoundException("No such song: $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(if (mode == "w") "wt" else mode))
    }
}
