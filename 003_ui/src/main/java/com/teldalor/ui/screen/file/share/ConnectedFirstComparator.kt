/*
 * Sorts socket devices so those with a non-null HTTP client come first; two connected or two
 * unconnected devices compare equal.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.service.data.SocketDevice

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ConnectedFirstComparator : Comparator<SocketDevice> {
        override fun compare(a: SocketDevice, b: SocketDevice): Int {
            // Devices with httpClient != null (connected) come first
            return compareValues(b.httpClient != null, a.httpClient != null)
        }
    }
