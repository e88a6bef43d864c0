package com.example.alessamusicplayer

import java.util.Comparator

/**
 * Same descending numeric id order; unparseable ids count as 0.
 */
class MainActivityIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as MusicFile).id.toLongOrNull() ?: 0L,
        (a as MusicFile).id.toLongOrNull() ?: 0L
    )
}
