/*
 * Adapts a per-device content-type function to list indices; an out-of-range index throws from the
 * list lookup.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.service.data.SocketDevice

class DeviceShareContentTypeAt(
    private val contentType: (SocketDevice) -> Any?,
    private val items: List<SocketDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
