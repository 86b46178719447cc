/*
 * A callback that toggles item in the home state's checked list. It matches entries by
 * fileOperationKey rather than by object equality.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.extensions.fileOperationKey
import com.teldalor.ui.state.main.HomeState

private class ToggleSelectionAction(
    private val homeState: HomeState,
    private val item: FileSimpleInfo,
    private val itemOperationKey: String,
) : () -> Unit {
    override fun invoke() {
        homeState.clearAutoHighlightIfNeeded()
        val selectedIndex: Int = homeState.checkedFileSimpleInfo.indexOfFirst { selectedItem ->
            selectedItem.fileOperationKey() == itemOperationKey
        }
        // Only the first match is removed. With no match the item is appended, so repeated calls
        // alternate its selection.
        if (selectedIndex >= 0) homeState.checkedFileSimpleInfo.removeAt(index = selectedIndex)
        else homeState.checkedFileSimpleInfo.add(element = item)
    }
}
