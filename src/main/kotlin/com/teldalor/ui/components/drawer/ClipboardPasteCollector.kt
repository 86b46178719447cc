/*
 * Forwards each collected clipboard content to the shared ClipboardOpenState, tagged with the
 * Paste entry mode instead of Open.
 */
package com.teldalor.ui.components.drawer

import com.teldalor.clipboard.ClipboardContent

import kotlinx.coroutines.flow.FlowCollector

internal class ClipboardPasteCollector(
    private val state: ClipboardOpenState,
) : FlowCollector<ClipboardContent> {
    override suspend fun emit(value: ClipboardContent) {
        state.dispatchContent(value, ClipboardTextEntryMode.Paste)
    }
}
