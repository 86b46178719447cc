/*
 * Rebuilds the sync preview for a screen's task and reports progress, result and failure through
 * Compose state holders the caller owns. It clears earlier errors, releases any old preview token,
 * then stores the new preview or turns the failure into a page error.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState

import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.toPageErrorState
import com.teldalor.ui.state.main.SyncRunPreview
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.createSyncPreview
import com.teldalor.ui.state.main.discardSyncPreview

import java.util.concurrent.CancellationException

internal suspend fun loadSyncPreview(
    syncState: SyncState,
    screen: SyncRunPreviewScreen,
    loading: MutableState<Boolean>,
    error: MutableState<PageErrorState?>,
    actionError: MutableState<String?>,
    preview: MutableState<SyncRunPreview?>
) {
    loading.value = true
    error.value = null
    actionError.value = null
    val oldPreview = preview.value
    if (oldPreview != null) {
        // The old token is released before a new preview is requested; its Boolean result is not
        // checked.
        syncState.discardSyncPreview(oldPreview.token)
    }
    preview.value = null
    try {
        preview.value = syncState.createSyncPreview(
            screen.taskId,
            screen.pendingDeletionsOnly
        ).getOrThrow()
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the general handler below does not turn it into a page
        // error.
        throw exception
    } catch (exception: Exception) {
        error.value = exception.toPageErrorState()
    } finally {
        loading.value = false
    }
}
