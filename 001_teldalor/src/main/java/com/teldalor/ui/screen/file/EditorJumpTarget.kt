/*
 * Enumerates four kinds of position an editor jump can aim at; visible only inside this file.
 */
package com.teldalor.ui.screen.file

private enum class EditorJumpTarget {
  Page,
  Line,
  ByteOffset,
  Percentage,
}
