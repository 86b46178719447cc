/*
 * The default instance, with no direction and zero progress, is what reset returns.
 */
package com.teldalor.ui.screen.file

internal data class EditorPageTurnIndicatorState(
  val direction: EditorPageTurnDirection? = null,
  val progress: Float = 0f,
  val phase: EditorPageTurnPhase = EditorPageTurnPhase.Pulling,
)
