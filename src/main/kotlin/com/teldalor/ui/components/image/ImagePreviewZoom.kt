/*
 * Applies mouse wheel zoom to the shared scale and offset state of an image preview, clamping the
 * scale through the preview helpers.
 */
package com.teldalor.ui.components.image

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

// Zooms on mouse wheel scroll and consumes the scroll events that changed the scale.
internal suspend fun PointerInputScope.zoomOnScroll(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass lets this handler see the scroll before child handlers do.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Scroll) continue
            // Sums the vertical deltas of all changes in the event into one zoom step.
            val scrollY = event.changes.fold(0f) { acc, change -> acc + change.scrollDelta.y }
            val nextScale = coerceImagePreviewScale(scale.floatValue * imagePreviewWheelZoom(scrollY))
            // At a clamp limit the event is left unconsumed, so other handlers still receive it.
            if (nextScale == scale.floatValue) continue
            scale.floatValue = nextScale
            offset.value = imagePreviewOffsetAfterTransform(
                scale.floatValue,
                offset.value,
                Offset.Zero,
            )
            event.changes.forEach { it.consume() }
        }
    }
}
