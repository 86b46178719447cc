/*
 * Adapts a per-device key function to list indices by reading items at that index.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.service.data.SocketDevice

class DeviceShareKeyAt(
    private val key: (SocketDevice) -> Any,
    private val items: List<SocketDevice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
