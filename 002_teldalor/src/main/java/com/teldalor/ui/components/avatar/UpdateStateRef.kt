/*
 * Callback that takes a state-to-state function, such as the rotate objects, and hands it to
 * AvatarImageEditorDialog$updateState along with the stored bitmap, editor state and crop size
 * state, in that order.
 */
package com.teldalor.ui.components.avatar

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

private class UpdateStateRef(
    private val source: ImageBitmap,
    private val state: MutableState<AvatarImageEditorState>,
    private val cropSizePx: MutableFloatState,
) : kotlin.jvm.functions.Function1<kotlin.jvm.functions.Function1<AvatarImageEditorState, AvatarImageEditorState>, kotlin.Unit> {
    override fun invoke(p1: Function1<AvatarImageEditorState, AvatarImageEditorState>) {
        `AvatarImageEditorDialog$updateState`(source, state, cropSizePx, p1)
    }
}
