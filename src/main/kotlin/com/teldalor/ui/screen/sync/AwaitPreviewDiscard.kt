/*
 * Parks a coroutine so that, when it ends, any preview token still held is released through the
 * timed discard.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState

import com.teldalor.ui.state.main.SyncRunPreview
import com.teldalor.ui.state.main.SyncState

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

// Suspends until cancelled, then discards the current preview (if any) before rethrowing.
internal suspend fun awaitPreviewDiscard(
    syncState: SyncState,
    preview: MutableState<SyncRunPreview?>
): Nothing {
    try {
        awaitCancellation()
    } catch (throwable: Throwable) {
        val token = preview.value?.token ?: throw throwable
        // NonCancellable lets the discard suspend even though this coroutine is already cancelled;
        // otherwise the call would throw at once.
        withContext(NonCancellable) {
            discardSyncPreviewWithTimeout(syncState, token)
        }
        throw throwable
    }
}
