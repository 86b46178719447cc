/*
 * Function object that maps an editor state to whatever its rotateCounterClockwise call returns.
 */
package com.teldalor.ui.components.avatar

private class AvatarEditorToolsRotateCounterClockwise : kotlin.jvm.functions.Function1<AvatarImageEditorState, AvatarImageEditorState> {
    override fun invoke(state: AvatarImageEditorState): AvatarImageEditorState {
        return state.rotateCounterClockwise()
    }
}
