/*
 * Reads the picked file's bytes on the default dispatcher and, if its request is still current,
 * passes them on to decodeSource or reports a failure through finish.
 */
package com.teldalor.ui.components.avatar

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.pro.presentation.screen.profile.AvatarPictureOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import strings.AppStrings

internal suspend fun pickAvatarSource(
    coordinator: AvatarPictureRequestCoordinator,
    currentStage: AvatarPickerStage.Selecting,
    file: FileSimpleInfo,
    scope: CoroutineScope,
    workJob: androidx.compose.runtime.MutableState<Job?>,
    stage: androidx.compose.runtime.MutableState<AvatarPickerStage?>
) {
    // Only the read moves to Dispatchers.Default; the staleness check and hand-off below resume in
    // the caller's context.
    val bytes = withContext(Dispatchers.Default) { file.readAvatarSource() }
    // Drop the result when another request has replaced this one meanwhile.
    if (coordinator.current()?.id != currentStage.requestId) return
    val requestId = currentStage.requestId
    // A read error's own message is shown when present; a null message falls back to the generic
    // unreadable-source text.
    bytes.fold(
        onSuccess = { value ->
            decodeSource(
                scope,
                workJob,
                coordinator,
                stage,
                requestId,
                value
            )
        },
        onFailure = { error ->
            finish(
                coordinator,
                workJob,
                stage,
                requestId,
                AvatarPictureOutcome.Failed(error.message ?: AppStrings.ui_profile_avatar_source_unreadable)
            )
        }
    )
}
