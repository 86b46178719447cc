/*
 * Pointer input handler that turns mouse scroll events into zoom-only calls of the latest
 * transform callback, with zero pan; when disabled it returns at once and listens to nothing.
 */
package com.teldalor.ui.components.avatar

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class AvatarEditingSurfaceWheelHandler(
    private val enabled: Boolean,
    private val currentOnTransform: State<(Float, Float, Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!enabled) {
            return
        }
        awaitPointerEventScope {
            while (true) {
                // Reading in the Initial pass sees scroll events before handlers lower in the tree
                // get them in the Main pass.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type != PointerEventType.Scroll) {
                    continue
                }
                // Mouse wheel zoom: the vertical scroll of all changes is added up
                val verticalScrollDelta = event.changes.fold(0f) { total, change -> total + change.scrollDelta.y }
                val zoomChange = avatarEditorWheelZoom(verticalScrollDelta)
                // A factor of 1 changes nothing, so the event is left unconsumed for other
                // handlers.
                if (zoomChange == 1f) {
                    continue
                }
                currentOnTransform.value(zoomChange, 0f, 0f)
                event.changes.forEach { it.consume() }
            }
        }
    }
}
