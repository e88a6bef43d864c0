/*
 * Builds a folder picker dialog entirely in code and lists each distinct folder that holds a song
 * in the service's music list. It passes the chosen folder's absolute path to onMoveRequested.
 * Each call to show() creates a new Dialog, layout and adapter, and the adapter holds both the
 * dialog and the folder list it was built from. Tapping a row closes the dialog first and then
 * runs the callback.
 */
package com.example.alessamusicplayer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * Holds no state of its own beyond its constructor arguments, so show() can be called again to
 * rebuild the picker from the current music list.
 */
class MoveSongDialog(
    private val context: Context,
    private val musicService: MusicService,
    private val onMoveRequested: (String) -> Unit
) {

    fun show() {
        // 1. Creamos el Dialog base
        val dialog = Dialog(context)
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // 2. Preparamos el contenedor (Sin usar el XML)
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#4A148C")) // Tu Morado
            // The padding values are raw pixels, not dp, so the spacing changes with screen
            // density.
            setPadding(40, 40, 40, 40)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // 3. Creamos el Título dinámicamente
        val tvTitle = TextView(context).apply {
            text = "Elige la carpeta de destino:"
            setTextColor(Color.WHITE)
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 32)
        }
        layout.addView(tvTitle)

        // 4. Extraemos las carpetas disponibles
        val destinationFolders = musicService.musicList
            .mapNotNull { song -> File(song.path).parentFile?.absolutePath }
            .distinct()
            .sorted()

        // 5. Creamos la lista dinámicamente
        val recyclerView = RecyclerView(context).apply {
            // Without a layout manager, the RecyclerView lays out no rows at all.
            layoutManager = LinearLayoutManager(context)
            // Le damos una altura fija de 800px
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800)
        }

        // The folder list is fixed when show() runs. For songs at /m/a/x.mp3, /m/a/y.mp3 and
        // /m/b/z.mp3 it is ["/m/a", "/m/b"]. Paths with no parent are dropped, and if the list is
        // empty only the title is shown.
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The bind step casts itemView to TextView, which holds only because
            // onCreateViewHolder always wraps a TextView.
            inner class Holder(v: TextView) : RecyclerView.ViewHolder(v)

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val tv = TextView(parent.context).apply {
                    textSize = 16f
                    setTextColor(Color.WHITE)
                    setPadding(32, 32, 32, 32)

                    // Efecto visual al hacer clic
                    val outValue = TypedValue()
                    // Passing true resolves the theme reference to a drawable resource id, which
                    // gives the row its standard touch feedback.
                    parent.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                    setBackgroundResource(outValue.resourceId)

                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                return Holder(tv)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val fullPath = destinationFolders[position]
                // "/m/music/Rock" is labelled "Rock". Two folders with the same name under
                // different parents get the same label but still pass different full paths.
                val folderName = File(fullPath).name
                (holder.itemView as TextView).text = "📁 $folderName"

                // Al elegir una carpeta se cierra el diálogo y se notifica la ruta elegida
                holder.itemView.setOnClickListener {
                    // The dialog is already closed when the callback runs.
                    dialog.dismiss()
                    onMoveRequested(fullPath)
                }
            }

            override fun getItemCount() = destinationFolders.size
        }

        layout.addView(recyclerView)

        // 6. Le asignamos la cajita al Dialog y lo mostramos
        dialog.setContentView(layout)
        // window can be null, in which case sizing is skipped. setLayout stretches the dialog to
        // full width, and the transparent background removes the default frame around the purple
        // layout.
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.show()
    }
}
