/*
 * Tracks a pull gesture that turns an editor page: pull builds up distance in one direction,
 * consumeReverse lets a scroll the other way take that distance back, and release reports the
 * direction only if the distance reached the threshold. Direction and distance are the only state,
 * shared by all methods, and release and reset clear both. indicatorState is recomputed from them
 * on every read.
 */
package com.teldalor.ui.screen.file

import kotlin.math.abs

class EditorPageTurnGestureTracker(
    private val threshold: Float
) {

    private var direction: EditorPageTurnDirection? = null
    private var accumulatedDistance: Float = 0f

    val indicatorState: EditorPageTurnIndicatorState
        get() = editorPageTurnIndicatorState(
            direction,
            accumulatedDistance,
            threshold
        )

    /**
     * Adds the absolute pulled distance. A change of direction restarts the measurement,
     * which prevents stale distance from completing a page turn.
     */
    fun pull(
        direction: EditorPageTurnDirection,
        distance: Float
    ): EditorPageTurnIndicatorState {
        if (this.direction != direction) {
            accumulatedDistance = 0f
            this.direction = direction
        }
        accumulatedDistance += abs(distance)

        return indicatorState
    }

    fun consumeReverse(scrollY: Float): EditorPageTurnGestureUpdate {
        val activeDirection = direction
            ?: return EditorPageTurnGestureUpdate(
                consumedScrollY = 0f,
                indicatorState = EditorPageTurnIndicatorState()
            )
        val movingOppositeToPendingTurn = when (activeDirection) {
            EditorPageTurnDirection.Previous -> scrollY < 0f
            EditorPageTurnDirection.Next -> scrollY > 0f
        }
        // A scroll in the pull's own direction, or one with nothing built up, passes through with
        // nothing consumed.
        if (!movingOppositeToPendingTurn || accumulatedDistance <= 0f) {
            return EditorPageTurnGestureUpdate(
                consumedScrollY = 0f,
                indicatorState = indicatorState
            )
        }

        // Consumes at most the built-up distance: with Previous and 30 pulled, a scroll of -50
        // consumes -30 and resets the gesture.
        val consumedAmount = minOf(abs(scrollY), accumulatedDistance)
        accumulatedDistance -= consumedAmount
        if (accumulatedDistance <= 0f) reset()

        return EditorPageTurnGestureUpdate(
            consumedScrollY = if (scrollY < 0f) -consumedAmount else consumedAmount,
            indicatorState = indicatorState
        )
    }

    /** Return the confirmed direction once, then clear the gesture state. */
    fun release(): EditorPageTurnDirection? {
        val activeDirection = direction
        val confirmedDirection = activeDirection?.takeIf {
            // A threshold of zero or less never confirms a turn.
            threshold > 0f && accumulatedDistance >= threshold
        }
        reset()
        return confirmedDirection
    }

    fun reset(): EditorPageTurnIndicatorState {
        direction = null
        accumulatedDistance = 0f
        return EditorPageTurnIndicatorState()
    }
}
