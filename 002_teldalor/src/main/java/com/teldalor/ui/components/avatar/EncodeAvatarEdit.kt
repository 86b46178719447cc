/*
 * Turns the edited image into an encoded avatar on the default dispatcher and hands the outcome to
 * finish for the request it was started for. Stale results are dropped, and failures map to one of
 * two user messages.
 */
package com.teldalor.ui.components.avatar

import com.teldalor.pro.presentation.screen.profile.AvatarPictureOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import strings.AppStrings

internal suspend fun AvatarPictureRequestCoordinator.encodeAvatarEdit(
    currentStage: AvatarPickerStage.Editing,
    editorState: AvatarImageEditorState,
    circleDiameter: Float,
    workJob: androidx.compose.runtime.MutableState<Job?>,
    stage: androidx.compose.runtime.MutableState<AvatarPickerStage?>
) {
    val encoded = withContext(Dispatchers.Default) {
        // With no current request, the size-limit lookup returns a CancellationException result
        // instead of encoding; the id check below then drops it, since null never equals the
        // request id.
        prepareAvatarPicture(
            source = currentStage.image,
            state = editorState,
            cropSize = circleDiameter,
            maxOutputBytes = current()?.maxOutputBytes ?: return@withContext Result.failure(
                CancellationException()
            )
        )
    }
    // Drop the result when another request has replaced this one meanwhile.
    if (current()?.id != currentStage.requestId) return
    val requestId = currentStage.requestId
    encoded.fold(
        onSuccess = { picture -> finish(this, workJob, stage, requestId, AvatarPictureOutcome.Delivered(picture)) },
        onFailure = { error ->
            finish(
                this,
                workJob,
                stage,
                requestId,
                AvatarPictureOutcome.Failed(
                    if (error is AvatarOutputTooLargeException) {
                        // Only the size-limit failure gets its own text; encoder and all other
                        // errors fall to the unsupported-format message.
                        AppStrings.ui_profile_avatar_output_too_large
                    } else {
                        AppStrings.ui_profile_avatar_format_unsupported
                    }
                )
            )
        }
    )
}
