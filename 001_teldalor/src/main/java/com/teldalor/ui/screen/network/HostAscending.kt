/*
 * Orders network entries by host from A to Z, ignoring case by lowercasing both hosts before
 * comparing.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.NetworkEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

class HostAscending<T> : Comparator<NetworkEntry> {
    override fun compare(a: NetworkEntry, b: NetworkEntry) = compareValues(a.network.host.lowercase(), b.network.host.lowercase())
}
