/*
 * Toggles an item in the home state's checked list, matching entries by operation key rather than
 * by object identity.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.extensions.fileOperationKey
import com.teldalor.ui.state.main.HomeState

internal class ToggleSelectionAction(
    private val homeState: HomeState,
    private val item: FileSimpleInfo,
    private val itemOperationKey: String,
) : () -> Unit {
    override fun invoke() {
        homeState.clearAutoHighlightIfNeeded()
        val selectedIndex =
            homeState.checkedFileSimpleInfo.indexOfFirst { it.fileOperationKey() == itemOperationKey }
        // A match is removed at its index, and with no match the item is appended, so a second
        // toggle undoes the first.
        if (selectedIndex >= 0) {
            homeState.checkedFileSimpleInfo.removeAt(selectedIndex)
        } else {
            homeState.checkedFileSimpleInfo.add(item)
        }
    }
}
