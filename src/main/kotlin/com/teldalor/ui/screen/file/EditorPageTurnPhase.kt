/*
 * Stages a page-turn indicator can be in; Pulling is the default.
 */
package com.teldalor.ui.screen.file

internal enum class EditorPageTurnPhase {
  Pulling,
  Ready,
  Loading,
}
