/*
 * Puts plain text on the system clipboard through AWT, returning false when the clipboard is
 * unavailable or setContents throws.
 */
package com.teldalor.clipboard

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

suspend fun writeClipboardText(text: String): Boolean {
    val clipboard = runCatching { Toolkit.getDefaultToolkit().systemClipboard }.getOrNull() ?: return false
    return runCatching {
        clipboard.setContents(StringSelection(text), null)
    }.isSuccess
}
