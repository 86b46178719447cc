/*
 * Orders network entries by host from Z to A; swapping the arguments reverses the case-insensitive
 * comparison.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.NetworkEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

class HostDescending<T> : Comparator<NetworkEntry> {
    override fun compare(a: NetworkEntry, b: NetworkEntry) = compareValues(b.network.host.lowercase(), a.network.host.lowercase())
}
