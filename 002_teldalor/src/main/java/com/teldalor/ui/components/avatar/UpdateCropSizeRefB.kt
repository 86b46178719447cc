/*
 * One-float callback that holds the same three values as UpdateCropSizeRefA and likewise passes
 * each value unchanged to AvatarImageEditorDialog$updateCropSize.
 */
package com.teldalor.ui.components.avatar

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

private class UpdateCropSizeRefB(
    private val source: ImageBitmap,
    private val cropSizePx: MutableFloatState,
    private val state: MutableState<AvatarImageEditorState>,
) : kotlin.jvm.functions.Function1<Float, kotlin.Unit> {
    override fun invoke(p1: Float) {
        `AvatarImageEditorDialog$updateCropSize`(source, cropSizePx, state, p1)
    }
}
