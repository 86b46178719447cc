/*
 * Stores the item as the current file info, then switches on the view flag, mirroring the rename
 * action's order.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.main.HomeState

internal class ViewFileInfoAction(
    private val homeState: HomeState,
    private val item: FileSimpleInfo,
) : () -> Unit {
    override fun invoke() {
        homeState.updateFileInfo(item)
        homeState.updateViewFile(true)
    }
}
