package com.example.alessamusicplayer

import java.util.Comparator

/**
 * Case-insensitive ascending order by title; both items must be MusicFile or the cast throws.
 */
class TitleComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as MusicFile).title.lowercase(),
        (b as MusicFile).title.lowercase()
    )
}
