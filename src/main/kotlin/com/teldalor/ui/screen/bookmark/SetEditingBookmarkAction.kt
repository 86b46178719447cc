/*
 * Click handler that stores one bookmark in shared state as the bookmark being edited.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.runtime.MutableState

import com.teldalor.ui.state.file.DrawerBookmark

internal class SetEditingBookmarkAction(
    private val bookmark: DrawerBookmark,
    private val editing: MutableState<DrawerBookmark?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = bookmark
    }
}
