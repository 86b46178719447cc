/*
 * Orders network entries by their pinned value in descending order by passing the second entry
 * first.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.NetworkEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

class PinnedDescending<T> : Comparator<NetworkEntry> {
    override fun compare(a: NetworkEntry, b: NetworkEntry) = compareValues(b.network.pinned, a.network.pinned)
}
