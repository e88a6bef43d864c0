/*
 * Plain ViewHolder for a playlist song row, without child references.
 */
package com.example.alessamusicplayer

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

class PlaylistSongHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)
