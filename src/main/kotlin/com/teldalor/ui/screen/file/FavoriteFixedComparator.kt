/*
 * Orders fixed favorites before unfixed ones; the arguments are swapped because false sorts before
 * true.
 */
package com.teldalor.ui.screen.file

import com.teldalor.db.FileFavorite

internal class FavoriteFixedComparator: Comparator<FileFavorite> {
    override fun compare(a: FileFavorite, b: FileFavorite): Int = compareValues(b.isFixed, a.isFixed)
}
