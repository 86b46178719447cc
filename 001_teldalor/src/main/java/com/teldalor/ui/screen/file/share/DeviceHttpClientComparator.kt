/*
 * Orders devices by whether an HTTP client is set; in ascending order, devices without one come
 * first.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.service.data.SocketDevice

class DeviceHttpClientComparator<T> : Comparator<SocketDevice> {
    override fun compare(a: SocketDevice, b: SocketDevice): Int = compareValues(
        a.httpClient != null,
        b.httpClient != null
    )
}
