/*
 * Orders network entries by protocol from Z to A; swapping the arguments reverses the
 * case-insensitive comparison.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.NetworkEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

class ProtocolDescending<T> : Comparator<NetworkEntry> {
    override fun compare(a: NetworkEntry, b: NetworkEntry) = compareValues(b.network.protocol.lowercase(), a.network.protocol.lowercase())
}
