/*
 * Three-float callback that holds a source bitmap, a crop size state and an editor state, and
 * passes each call's arguments unchanged and in order to AvatarImageEditorDialog$transform.
 */
package com.teldalor.ui.components.avatar

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

private class TransformRef(
    private val source: ImageBitmap,
    private val cropSizePx: MutableFloatState,
    private val state: MutableState<AvatarImageEditorState>,
) : kotlin.jvm.functions.Function3<Float, Float, Float, kotlin.Unit> {
    override fun invoke(p1: Float, p2: Float, p3: Float) {
        `AvatarImageEditorDialog$transform`(source, cropSizePx, state, p1, p2, p3)
    }
}
