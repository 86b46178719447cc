/*
 * Orders network entries by protocol from A to Z, ignoring case by lowercasing both protocols
 * before comparing.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.NetworkEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

class ProtocolAscending<T> : Comparator<NetworkEntry> {
    override fun compare(a: NetworkEntry, b: NetworkEntry) = compareValues(a.network.protocol.lowercase(), b.network.protocol.lowercase())
}
