/*
 * Sets the item as the current file info first, then raises the view flag, so the view opens on
 * that item.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.main.HomeState

private class ShowViewFileAction(
    private val homeState: HomeState,
    private val item: FileSimpleInfo
) : () -> Unit {
    override fun invoke() {
        homeState.updateFileInfo(item)
        homeState.updateViewFile(true)
    }
}
