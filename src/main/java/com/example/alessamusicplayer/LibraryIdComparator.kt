package com.example.alessamusicplayer

import java.util.Comparator

/**
 * Sorts newest first by numeric id; ids that do not parse count as 0 and end up last.
 */
class LibraryIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as MusicFile).id.toLongOrNull() ?: 0L,
        (a as MusicFile).id.toLongOrNull() ?: 0L   // descendente por id
    )
}
