/*
 * Feeds unshifted, mostly vertical wheel events to the page-turn handler as pixel deltas, together
 * with flags saying whether vertical scrolling is already at its top or bottom. After each
 * forwarded event it waits for that event's final pass and then calls onWheelEventFinished, even
 * when the wait is cancelled.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isShiftPressed
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.editorPageTurnWheelScroll(
    handler: EditorPageTurnScrollHandler,
    scrollStepPx: Float,
    verticalScrollState: ScrollState,
) {
    while (true) {
        // The initial pass lets the handler consume the wheel event before descendants see it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        if (event.keyboardModifiers.isShiftPressed) continue

        val delta = event.changes.fold(Offset.Zero) { acc, change ->
            acc + change.scrollDelta
        }
        // Ties are skipped as well, for example 3 horizontal against 3 vertical.
        if (abs(delta.y) <= abs(delta.x)) continue
        if (delta.y == 0f) continue

        val handled = handler.onWheelEvent(
            delta.y * scrollStepPx,
            !verticalScrollState.canScrollBackward,
            !verticalScrollState.canScrollForward,
        )
        if (handled) {
            event.changes.forEach { it.consume() }
        }
        // Wait for the event to finish its final pass before signalling completion
        try {
            awaitPointerEvent(PointerEventPass.Final)
        } finally {
            handler.onWheelEventFinished()
        }
    }
}
