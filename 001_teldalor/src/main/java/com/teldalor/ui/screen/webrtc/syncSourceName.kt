/*
 * Copies the source's name into the editable name state only when the two differ, so an equal name
 * causes no state write.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.webrtc.WebRtcRoomSource

internal fun syncSourceName(source: WebRtcRoomSource, sourceName: MutableState<String>) {
    if (source.name != sourceName.value) {
        sourceName.value = source.name
    }
}
