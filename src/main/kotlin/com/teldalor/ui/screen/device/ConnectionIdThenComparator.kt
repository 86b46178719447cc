/*
 * Wraps a previous endpoint ordering and breaks its ties by connection id.
 */
package com.teldalor.ui.screen.device

import com.teldalor.service.message.DeviceMessageEndpointIdentity

private class ConnectionIdThenComparator(
    private val previous: Comparator<DeviceMessageEndpointIdentity>,
) : Comparator<DeviceMessageEndpointIdentity> {
    override fun compare(a: DeviceMessageEndpointIdentity, b: DeviceMessageEndpointIdentity): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        // compareValues places a null before any non-null connection id.
        return compareValues(a.connectionId, b.connectionId)
    }
}
