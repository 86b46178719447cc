/*
 * Holds the page index to land on and whether to land at its end.
 */
package com.teldalor.ui.screen.file

internal data class EditorPendingPageLanding(
  val pageIndex: Long,
  val atEnd: Boolean,
)
