/*
 * Plain ViewHolder for the playlist's leading add-songs row layout.
 */
package com.example.alessamusicplayer

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

class PlaylistAddHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)
