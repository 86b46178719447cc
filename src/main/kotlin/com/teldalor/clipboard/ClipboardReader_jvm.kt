/*
 * Reads the system clipboard through AWT and returns its file list and plain text together as one
 * ClipboardContent, or null when the clipboard can't be reached or holds neither.
 */
package com.teldalor.clipboard

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File

suspend fun readClipboardContent(): ClipboardContent? {
    val clipboard = runCatching { Toolkit.getDefaultToolkit().systemClipboard }.getOrNull() ?: return null
    val contents = runCatching { clipboard.getContents(null) }.getOrNull() ?: return null

    val texts = mutableListOf<String>()
    val filePaths = mutableListOf<String>()

    // Each flavor is read inside its own runCatching, so a failure reading files still lets the
    // text be read; blank paths and non-File entries are skipped.
    if (contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        runCatching {
            val files = contents.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
            files?.forEach { file ->
                (file as? File)?.path?.takeIf { it.isNotBlank() }?.let(filePaths::add)
            }
        }
    }

    if (contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        runCatching {
            val text = contents.getTransferData(DataFlavor.stringFlavor) as? String
            if (!text.isNullOrBlank()) {
                texts += text
            }
        }
    }

    return ClipboardContent(
        texts = texts,
        filePaths = filePaths,
    ).takeIf { texts.isNotEmpty() || filePaths.isNotEmpty() }
}
