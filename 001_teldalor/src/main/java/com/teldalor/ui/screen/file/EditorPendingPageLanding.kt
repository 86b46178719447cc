package com.teldalor.ui.screen.file

/**
 * Page to land on after loading, and whether to land at its end.
 */
private data class EditorPendingPageLanding(
  val pageIndex: Long,
  val atEnd: Boolean,
)
