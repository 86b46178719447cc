/*
 * Lists the kinds of position an editor jump can target.
 */
package com.teldalor.ui.screen.file

internal enum class EditorJumpTarget {
    Page,
    Line,
    ByteOffset,
    Percentage
}
