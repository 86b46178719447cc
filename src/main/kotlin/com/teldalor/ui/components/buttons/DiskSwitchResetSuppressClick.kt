/*
 * Clears a click-suppression flag after 50 ms unless the calling coroutine is cancelled first.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun MutableState<Boolean>.resetSuppressClick() {
    delay(50.milliseconds)
    value = false
}
