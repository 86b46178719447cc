/*
 * Marks the screen busy, asks SyncState to discard the loaded preview by its token if there is
 * one, clears the preview and pops the screen.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncRunPreview
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.discardSyncPreview

internal suspend fun closeSyncRunPreview(
  navigator: AppNavigator,
  busy: MutableState<Boolean>,
  preview: MutableState<SyncRunPreview?>,
  syncState: SyncState,
) {
  busy.value = true
  preview.value?.let { syncState.discardSyncPreview(it.token) }
  preview.value = null
  navigator.pop()
}
