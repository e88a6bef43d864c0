package com.example.alessamusicplayer

import android.app.Dialog
import android.graphics.Color
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the library's songs by title with a tick box each and hands the ticked paths, in list
 * order, to onConfirm. playlistName names the list the songs go to, if any.
 */
class MultiSelectDialog(
    private val activity: MainActivity,
    private val musicService: MusicService,
    private val playlistName: String?,
    private val onConfirm: (List<String>) -> Unit
) {

    fun show() {
        val songs = musicService.getAllAudioFiles().sortedWith(TitleComparator())
        val selected = LinkedHashSet<String>()
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#4A148C")); setPadding(32, 32, 32, 32) }
        layout.addView(TextView(activity).apply { text = if (playlistName != null) "Añadir a $playlistName" else "Elige canciones"; setTextColor(Color.WHITE); textSize = 18f; setPadding(0, 0, 0, 24) })
        val recyclerView = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800) }
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            inner class Holder(val box: CheckBox) : RecyclerView.ViewHolder(box)
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = Holder(CheckBox(parent.context).apply { setTextColor(Color.WHITE); setPadding(16, 16, 16, 16) })
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val song = songs[position]; val box = (holder as Holder).box
                // The listener is cleared before the state is set, so a recycled row does not tick
                // the song it showed before.
                box.setOnCheckedChangeListener(null)
                box.text = "${activity.limpiarTexto(song.title)} - ${activity.limpiarTexto(song.artist)}"
                box.isChecked = song.path in selected
                box.setOnCheckedChangeListener { _, checked -> if (checked) selected.add(song.path) else selected.remove(song.path) }
            }
            override fun getItemCount() = songs.size
        }
        layout.addView(recyclerView)
        val buttons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(activity).apply { text = "Cancelar"; setOnClickListener { dialog.dismiss() } })
        buttons.addView(Button(activity).apply { text = "Aceptar"; setOnClickListener { dialog.dismiss(); onConfirm(songs.map { it.path }.filter { it in selected }) } })
        layout.addView(buttons)
        dialog.setContentView(layout)
        dialog.show()
    }
}
