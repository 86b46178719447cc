/*
 * Confirms a sync preview by token. On success it swaps this screen for the run detail screen of
 * the same taskId. On failure it shows the error message.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncRunPreview
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.confirmSyncPreview

internal suspend fun SyncRunPreviewScreen.confirmSyncRunPreview(
  syncState: SyncState,
  token: String,
  ignore: Boolean,
  busy: MutableState<Boolean>,
  actionError: MutableState<String?>,
  navigator: AppNavigator,
  preview: MutableState<SyncRunPreview?>,
) {
  // busy is cleared only on failure, because on success the screen is popped and the flag is no
  // longer needed.
  busy.value = true
  actionError.value = null
  confirmSyncPreview(syncState, token, ignore)
    .fold(
      onSuccess = {
        preview.value = null
        navigator.pop()
        navigator.push(SyncRunDetailScreen(taskId))
      },
      onFailure = { cause ->
        actionError.value = cause.message
        busy.value = false
      },
    )
}
