/*
 * Pairs the scroll the tracker absorbed with the resulting indicator state.
 */
package com.teldalor.ui.screen.file

internal data class EditorPageTurnGestureUpdate(
  val consumedScrollY: Float,
  val indicatorState: EditorPageTurnIndicatorState,
)
