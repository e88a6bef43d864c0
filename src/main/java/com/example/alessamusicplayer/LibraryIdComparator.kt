/*
 * Orders MusicFile items by numeric id, highest first; unparseable ids count as 0.
 */
package com.example.alessamusicplayer

import java.util.Comparator

class LibraryIdComparator : Comparator<MusicFile> {
    override fun compare(a: MusicFile, b: MusicFile): Int = compareValues(
        b.id.toLongOrNull() ?: 0L,
        a.id.toLongOrNull() ?: 0L   // descendente por id
    )
}
