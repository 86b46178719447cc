/*
 * Function object that maps an editor state to whatever its rotateClockwise call returns.
 */
package com.teldalor.ui.components.avatar

private class AvatarEditorCompactToolsRotateClockwise : kotlin.jvm.functions.Function1<AvatarImageEditorState, AvatarImageEditorState> {
    override fun invoke(state: AvatarImageEditorState): AvatarImageEditorState {
        return state.rotateClockwise()
    }
}
