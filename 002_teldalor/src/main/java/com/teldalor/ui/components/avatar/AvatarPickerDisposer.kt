/*
 * Compose effect cleanup for the avatar picker that stops pending work and resets shared picker
 * state before releasing the coordinator.
 */
package com.teldalor.ui.components.avatar

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

internal class AvatarPickerDisposer(
    private val coordinator: AvatarPictureRequestCoordinator,
    private val workJob: androidx.compose.runtime.MutableState<Job?>,
    private val stage: androidx.compose.runtime.MutableState<AvatarPickerStage?>
) : DisposableEffectResult {
    override fun dispose() {
        // Cancel before nulling the field, so the running job is still reachable.
        workJob.value?.cancel()
        workJob.value = null
        stage.value = null
        coordinator.dispose()
    }
}
