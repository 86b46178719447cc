/*
 * Orders network entries by name from A to Z, ignoring case by lowercasing both names before
 * comparing.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.NetworkEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

class NameAscending<T> : Comparator<NetworkEntry> {
    override fun compare(a: NetworkEntry, b: NetworkEntry) = compareValues(a.network.name.lowercase(), b.network.name.lowercase())
}
