/*
 * Breaks any tie left by the previous comparator by putting directories ahead of files.
 */
package com.teldalor.ui.screen.file

import com.teldalor.db.FileFavorite

internal class FavoriteDirectoryComparator(private val previous: Comparator<FileFavorite>): Comparator<FileFavorite> {
    override fun compare(a: FileFavorite, b: FileFavorite): Int {
        val prev = previous.compare(a, b)
        // The arguments are swapped because false sorts before true, so directories come first.
        return if (prev != 0) prev else compareValues(b.isDirectory, a.isDirectory)
    }
}
