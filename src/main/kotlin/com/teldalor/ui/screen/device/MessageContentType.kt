/*
 * Returns the direction of items[index]; an item that is not a DeviceStoredMessage makes the cast
 * throw.
 */
package com.teldalor.ui.screen.device

import com.teldalor.service.message.DeviceStoredMessage

class MessageContentType(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        val message = item as DeviceStoredMessage
        return message.direction
    }
}
