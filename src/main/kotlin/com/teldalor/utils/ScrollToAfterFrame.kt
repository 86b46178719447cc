package com.teldalor.utils

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos

/**
 * Scrolls [state] to [value] after the next frame, once the content just added has been measured.
 */
suspend fun scrollToAfterFrame(state: ScrollState, value: Int) {
    withFrameNanos { }
    state.scrollTo(value)
}
