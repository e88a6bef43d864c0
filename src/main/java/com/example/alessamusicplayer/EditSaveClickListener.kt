/*
 * Bundles a dialog, the activity, a MusicFile, three EditText inputs and a callback so that a
 * click hands all of them, plus the clicked view, to MainActivity.onEditSave.
 */
package com.example.alessamusicplayer

import android.app.Dialog
import android.view.View
import android.widget.EditText

class EditSaveClickListener(
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val file: MusicFile,
    private val titleInput: EditText,
    private val artistInput: EditText,
    private val albumInput: EditText,
    private val callback: () -> Unit
) : View.OnClickListener {

    override fun onClick(v: View) {
        MainActivity.onEditSave(dialog, activity, file, titleInput, artistInput, albumInput, callback, v)
    }
}
