/*
 * Wraps another comparator and, only on its ties, orders by lowercased name, so "beta" sorts
 * before "Gamma".
 */
package com.teldalor.ui.screen.file.share

internal class NameTieBreakComparator(
    private val previous: Comparator<com.teldalor.db.deviceReceiveShare.SelectAll>
) : Comparator<com.teldalor.db.deviceReceiveShare.SelectAll> {

    override fun compare(
        first: com.teldalor.db.deviceReceiveShare.SelectAll,
        second: com.teldalor.db.deviceReceiveShare.SelectAll
    ): Int {
        val category = previous.compare(first, second)
        if (category != 0) return category
        return compareValues(a = first.name.lowercase(), b = second.name.lowercase())
    }
}
