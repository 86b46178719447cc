/*
 * Queues non-blank text as ClipboardContent, with each item received by one collector; publish
 * returns false when the text is blank or all eight buffered slots are full.
 */
package com.teldalor.clipboard

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object ClipboardTextOpenBus {

    private val channel = Channel<ClipboardContent>(capacity = 8)

    val events: Flow<ClipboardContent> = channel.receiveAsFlow()

    fun publish(text: String): Boolean {
        if (text.isBlank()) return false
        return channel.trySend(ClipboardContent(texts = listOf(text))).isSuccess
    }
}
