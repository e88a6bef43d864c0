/*
 * Sorts MusicFile items by id read as Long, descending; non-numeric ids compare as 0.
 */
package com.example.alessamusicplayer

import java.util.Comparator

class MainActivityIdComparator : Comparator<MusicFile> {
    override fun compare(a: MusicFile, b: MusicFile): Int = compareValues(
        b.id.toLongOrNull() ?: 0L,
        a.id.toLongOrNull() ?: 0L
    )
}
