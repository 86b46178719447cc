/*
 * Lists the two axes an editor can scroll along; visible only inside this file.
 */
package com.teldalor.ui.screen.file

private enum class EditorScrollOrientation {
  Vertical,
  Horizontal,
}
