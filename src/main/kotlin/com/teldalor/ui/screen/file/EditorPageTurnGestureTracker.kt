/*
 * Tracks how far an editor page-turn gesture has been pulled in one direction and decides on
 * release whether the turn fires. pull adds the absolute distance, consumeReverse gives distance
 * back when the scroll runs against the pull, and release reports the direction only if the total
 * reached threshold. The direction and accumulatedDistance fields are the only shared state, and
 * release and reset both clear them.
 */
package com.teldalor.ui.screen.file

import kotlin.math.abs
import kotlin.math.min

internal class EditorPageTurnGestureTracker(
  private val threshold: Float,
) {
  private var direction: EditorPageTurnDirection? = null
  private var accumulatedDistance = 0f

  fun getIndicatorState(): EditorPageTurnIndicatorState = editorPageTurnIndicatorState(
    direction = direction,
    accumulatedDistance = accumulatedDistance,
    threshold = threshold,
  )

  fun pull(
    direction: EditorPageTurnDirection,
    distance: Float,
  ): EditorPageTurnIndicatorState {
    // Switching direction discards any distance pulled the other way.
    if (this.direction != direction) {
      accumulatedDistance = 0f
      this.direction = direction
    }
    accumulatedDistance += abs(distance)
    return getIndicatorState()
  }

  fun consumeReverse(scrollY: Float): EditorPageTurnGestureUpdate {
    val currentDirection = direction
    if (currentDirection == null) {
      return EditorPageTurnGestureUpdate(
        consumedScrollY = 0f,
        indicatorState = EditorPageTurnIndicatorState(),
      )
    }

    val reversing = when (currentDirection) {
      EditorPageTurnDirection.Previous -> scrollY < 0f
      EditorPageTurnDirection.Next -> scrollY > 0f
    }
    if (!reversing || accumulatedDistance <= 0f) {
      return EditorPageTurnGestureUpdate(
        consumedScrollY = 0f,
        indicatorState = getIndicatorState(),
      )
    }

    // Example: Previous with 30 pulled and scrollY -50 consumes 30, resets, and reports -30,
    // leaving -20 for the caller.
    val consumedDistance = min(abs(scrollY), accumulatedDistance)
    accumulatedDistance -= consumedDistance
    if (accumulatedDistance <= 0f) {
      reset()
    }
    return EditorPageTurnGestureUpdate(
      consumedScrollY = if (scrollY < 0f) -consumedDistance else consumedDistance,
      indicatorState = getIndicatorState(),
    )
  }

  fun release(): EditorPageTurnDirection? {
    val releasedDirection = direction
    // A threshold of zero or less never triggers a turn.
    val triggeredDirection = releasedDirection.takeIf {
      threshold > 0f && accumulatedDistance >= threshold
    }
    reset()
    return triggeredDirection
  }

  fun reset(): EditorPageTurnIndicatorState {
    direction = null
    accumulatedDistance = 0f
    return EditorPageTurnIndicatorState()
  }
}
