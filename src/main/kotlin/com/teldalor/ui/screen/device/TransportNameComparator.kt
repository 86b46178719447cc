/*
 * Orders endpoint identities by comparing their transport names as strings, so identities with
 * equal transport names compare as ties.
 */
package com.teldalor.ui.screen.device

import com.teldalor.service.message.DeviceMessageEndpointIdentity

private class TransportNameComparator : Comparator<DeviceMessageEndpointIdentity> {
    override fun compare(a: DeviceMessageEndpointIdentity, b: DeviceMessageEndpointIdentity): Int =
        compareValues(a.transport.name, b.transport.name)
}
