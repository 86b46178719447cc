/*
 * Turns shifted, mostly vertical wheel movement into horizontal scrolling by scaling the vertical
 * delta by lineStepPx and dispatching it straight to the horizontal scroll state. Ignored events
 * pass through untouched.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isShiftPressed
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.shiftWheelHorizontalScroll(
    horizontalScrollState: ScrollState,
    lineStepPx: Float,
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Scroll) continue
        if (!event.keyboardModifiers.isShiftPressed) continue

        val delta = event.changes.fold(Offset.Zero) { acc, change ->
            acc + change.scrollDelta
        }
        // Shift turns the vertical wheel movement into horizontal scrolling
        val horizontalDeltaPx = if (abs(delta.y) > abs(delta.x)) {
            delta.y * lineStepPx
        } else {
            continue
        }
        // dispatchRawDelta returns the portion actually applied, which is 0 at an edge. In that
        // case the event is left unconsumed for other handlers.
        val consumed = horizontalScrollState.dispatchRawDelta(horizontalDeltaPx)
        if (consumed != 0f) {
            event.changes.forEach { it.consume() }
        }
    }
}
