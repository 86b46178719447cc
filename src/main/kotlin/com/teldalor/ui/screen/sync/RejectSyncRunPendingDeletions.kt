/*
 * Rejects the pending deletions for this screen's taskId. On success it clears the preview and
 * leaves the screen; on failure it shows the message and re-enables actions.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncRunPreview
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.rejectPendingSyncDeletions
import java.util.concurrent.CancellationException
import strings.AppStrings

internal suspend fun SyncRunPreviewScreen.rejectSyncRunPendingDeletions(
  syncState: SyncState,
  navigator: AppNavigator,
  busy: MutableState<Boolean>,
  actionError: MutableState<String?>,
  preview: MutableState<SyncRunPreview?>,
) {
  busy.value = true
  actionError.value = null
  try {
    // With no preview loaded, 0 is sent as the pending run id.
    val pendingRunId = preview.value?.pendingRunId ?: 0L
    val ok = rejectPendingSyncDeletions(
      syncState,
      taskId,
      pendingRunId,
    )
    // A false result is raised as an error so that it takes the same catch path as a thrown
    // failure.
    if (!ok) {
      error(AppStrings.sync_pending_deletions_changed)
    }
    preview.value = null
    navigator.pop()
  } catch (cause: CancellationException) {
    throw cause
  } catch (cause: Exception) {
    actionError.value = cause.message
    busy.value = false
  }
}
