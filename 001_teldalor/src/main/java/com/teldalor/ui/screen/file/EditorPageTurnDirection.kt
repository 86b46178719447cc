/*
 * Two page-turn directions; the gesture tracker restarts its pulled distance whenever the
 * direction changes.
 */
package com.teldalor.ui.screen.file

internal enum class EditorPageTurnDirection {
  Previous,
  Next,
}
