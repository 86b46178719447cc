/*
 * Pointer input handler that, when enabled, passes each pinch or drag gesture step to the latest
 * transform callback as a zoom factor, then horizontal pan, then vertical pan.
 */
package com.teldalor.ui.components.avatar

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class AvatarEditingSurfaceTransformHandler(
    private val enabled: Boolean,
    private val currentOnTransform: State<(Float, Float, Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (enabled) {
            // The rotation and centroid values are ignored.
            detectTransformGestures { _, panChange, zoomChange, _ ->
                currentOnTransform.value(zoomChange, panChange.x, panChange.y)
            }
        }
    }
}
