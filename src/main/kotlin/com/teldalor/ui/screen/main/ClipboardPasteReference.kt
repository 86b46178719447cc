/*
 * Adapts a ClipboardFilePasteController to a function type: each invocation forwards the
 * suspending batch-building action to its pasteFiles unchanged.
 */
package com.teldalor.ui.screen.main

import com.teldalor.clipboard.ClipboardFilePasteController
import com.teldalor.ui.state.file.PreparedExternalFileBatch

internal class ClipboardPasteReference(
    private val receiver: ClipboardFilePasteController,
) : (suspend () -> PreparedExternalFileBatch) -> Unit {
    override fun invoke(pasteAction: suspend () -> PreparedExternalFileBatch) {
        receiver.pasteFiles(pasteAction)
    }
}
