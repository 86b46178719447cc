/*
 * Suspends until the pointer from the given down event lifts, reads events in the Initial pass and
 * ignores other pointers, then returns the last change seen for that pointer. A down that is
 * already released is returned at once.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

internal suspend fun AwaitPointerEventScope.awaitUp(down: PointerInputChange): PointerInputChange {
    var change = down
    while (change.pressed) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        change = event.changes.firstOrNull { it.id == down.id } ?: continue
        if (change.changedToUpIgnoreConsumed()) break
    }
    return change
}
