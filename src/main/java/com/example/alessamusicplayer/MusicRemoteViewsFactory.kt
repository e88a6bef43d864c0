package com.example.alessamusicplayer

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Feeds rows to the widget list from a copy of MusicService.musicListStatic; positions here are
 * indexes into that copy.
 */
class MusicRemoteViewsFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    private var songList = ArrayList<MusicFile>()

    fun limpiarTexto(texto: String?): String {
        // 1. CASO VACÍO:
        // Si la entrada es nula o está en blanco, corta todo aquí mismo y devuelve "Desconocido".
        if (texto.isNullOrBlank()) return "Desconocido"

        // These literal replacements run before the charset repair, and the bare two-character
        // pattern comes last so the longer three-character patterns above it match first.
        var r = texto
            // 2. Limpiar comillas curvas rotas frecuentes
            .replace("â€™",  "'")
            .replace("â€tm", "'")
            .replace("â€˜",  "'")
            .replace("â€\u201D",  "-")
            .replace("â€",   "'")

        // 3. ALGORITMO DE DECODIFICACIÓN (Intenta leer el texto a la fuerza):
        // Archivos antiguos o provenientes de Windows pueden codificarse en ISO-8859-1 (Latin1).
        // Cuando Android los lee como UTF-8, ocurre un error de decodificación en la memoria.
        // Re-encoding as ISO-8859-1 turns any character outside Latin-1, including U+FFFD itself,
        // into '?', so the retry runs only when every other character is Latin-1, and is kept
        // only when the decoded result has no replacement characters.
        if (r.contains("\uFFFD") && r.all { it <= '\u00FF' || it == '\uFFFD' }) { // '\uFFFD' es el símbolo de decodificación de error de caracteres
            try {
                // Redecodificamos los bits leídos en formato ISO-8859-1 y los volvemos a leer como UTF-8.
                val bytes = r.toByteArray(Charsets.ISO_8859_1)
                val intento = String(bytes, Charsets.UTF_8)

                // Validar el resultado: Si la conversión extrae la palabra sin símbolos extraños, es éxito.
                if (!intento.contains("\uFFFD")) {
                    r = intento
                }
            } catch (e: Exception) {
                // Mantener texto original si ocurre una excepción técnica inocua
            }
        }

        // 4. SUSTITUCIÓN SINTÁCTICA MANUAL (Corregir basura básica):
        return r
            // Algoritmos rápidos para portadas de caracteres latinos específicos malogrados
            .replace("Ã¡",  "á")
            .replace("Ã©",  "é")
            .replace("Ã\u00AD",  "í")
            .replace("Ã³",  "ó")
            .replace("Ãº",  "ú")
            .replace("Ã±",  "ñ")

            .replace("Ã\u0081", "Á")
            .replace("Ã‰",  "É")
            .replace("Ã\u008D", "Í")
            .replace("Ã“",  "Ó")
            .replace("Ãš",  "Ú")
            .replace("Ã‘",  "Ñ")

            .replace("\uFFFD", "'")

            // 5. BARRERA VISUAL FINAL (Filtro absoluto del signo de interrogación '?'):
            // En archivos MP3 corruptos el "?" suele aparecer como sustituto. En lugar de mostrarlo
            // feo en el visor, lo convertimos dinámicamente a una comilla elegante tipográfica.
            .replace("?", "'")

            // 6. Limpiamos espacios sobrantes
            .trim()
    }

    override fun onCreate() {
        syncList()
    }

    override fun onDataSetChanged() {
        syncList()
    }

    /**
     * A copy is taken so later changes to the static list do not shift rows until the host calls
     * onDataSetChanged.
     */
    private fun syncList() {
        // Leemos la lista estática para mostrarla en el widget
        songList = ArrayList(MusicService.musicListStatic)
        Log.d("MusicWidget", "Widget cargando lista: ${songList.size} canciones encontradas.")
    }

    override fun onDestroy() { songList.clear() }

    override fun getCount(): Int = songList.size

    override fun getViewAt(position: Int): RemoteViews? {
        // The host may ask for a position after the list shrank; returning null lets it fall back
        // to the loading view.
        if (position >= songList.size) return null

        val views = RemoteViews(context.packageName, R.layout.item_widget_song)
        val song = songList[position]

        views.setTextViewText(R.id.tvWidgetSongTitle, limpiarTexto(song.title))
        views.setTextViewText(R.id.tvWidgetSongArtist, limpiarTexto(song.artist))


        // Resaltado de la canción actual
        if (position == MusicService.currentPositionStatic) {
            views.setInt(R.id.item_widget_container, "setBackgroundColor", Color.parseColor("#446200EE"))
        } else {
            views.setInt(R.id.item_widget_container, "setBackgroundColor", Color.TRANSPARENT)
        }

        // Recuperación de carátula
        try {
            // A missing cover or a failed read both end in the launcher icon, so a row always gets
            // an image.
            val bitmap = getAlbumArt(song.albumId)
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.imgWidgetItemArt, bitmap)
            } else {
                views.setImageViewResource(R.id.imgWidgetItemArt, R.mipmap.ic_launcher)
            }
        } catch (e: Exception) {
            views.setImageViewResource(R.id.imgWidgetItemArt, R.mipmap.ic_launcher)
        }

        // Acción al tocar la fila
        val fillInIntent = Intent().apply { putExtra("SONG_POS", position) }
        views.setOnClickFillInIntent(R.id.item_widget_container, fillInIntent)

        return views
    }

    private fun getAlbumArt(albumId: Long): Bitmap? {
        return try {
            val sArtworkUri = Uri.parse("content://media/external/audio/albumart")
            val uri = ContentUris.withAppendedId(sArtworkUri, albumId)
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val options = BitmapFactory.Options().apply { inSampleSize = 4 } // Comprimimos para no saturar el widget
                BitmapFactory.decodeStream(inputStream, null, options)
            }
        } catch (e: Exception) { null }
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Ids are plain positions, so they stay stable only while the list order does not change
     * between refreshes.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = true
}
