/*
 * Breaks any tie left by the previous comparator by comparing names without regard to case.
 */
package com.teldalor.ui.screen.file

import com.teldalor.db.FileFavorite
import java.util.Locale

internal class FavoriteNameComparator(private val previous: Comparator<FileFavorite>): Comparator<FileFavorite> {
    override fun compare(a: FileFavorite, b: FileFavorite): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) {
            return prev
        }

        // Lowercasing with Locale.ROOT gives the same order under every device locale: "apple"
        // sorts before "Banana", which raw comparison would reverse.
        return compareValues(
            a.name.lowercase(Locale.ROOT),
            b.name.lowercase(Locale.ROOT)
        )
    }
}
