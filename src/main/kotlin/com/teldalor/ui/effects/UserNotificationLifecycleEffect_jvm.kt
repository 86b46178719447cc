/*
 * Reports true when entering composition and false on leaving it.
 */
package com.teldalor.ui.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
fun UserNotificationLifecycleEffect(
    onForegroundChanged: (Boolean) -> Unit,
) {
    // A new callback instance disposes the old effect, sending false, then restarts with true.
    DisposableEffect(onForegroundChanged) {
        onForegroundChanged(true)
        onDispose {
            onForegroundChanged(false)
        }
    }
}
