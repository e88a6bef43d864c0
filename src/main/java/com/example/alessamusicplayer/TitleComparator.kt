/*
 * Compares lowercase copies of titles with compareValues, so "abba" and "ABBA" compare equal.
 */
package com.example.alessamusicplayer

import java.util.Comparator

/**
 * Case-insensitive ascending order by title.
 */
class TitleComparator : Comparator<MusicFile> {
    override fun compare(a: MusicFile, b: MusicFile): Int = compareValues(
        a.title.lowercase(),
        b.title.lowercase()
    )
}
