/*
 * Broadcasts clipboard content to all current collectors of events; with eight extra slots and
 * DROP_OLDEST, tryEmit never waits, and the oldest unread event is dropped instead.
 */
package com.teldalor.clipboard

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object ClipboardTextPasteBus {

    private val mutableEvents = MutableSharedFlow<ClipboardContent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val events: SharedFlow<ClipboardContent> = mutableEvents

    fun publish(content: ClipboardContent): Boolean {
        // Content with only blank texts and no paths is rejected, and the lists are copied so
        // later changes by the caller don't reach collectors.
        if (content.texts.all { it.isBlank() } && content.filePaths.isEmpty()) return false
        return mutableEvents.tryEmit(ClipboardContent(content.texts.toList(), content.filePaths.toList()))
    }
}
