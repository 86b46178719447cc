/*
 * Closes the selected-files sheet by animating it out if it is visible, then clearing the flag
 * that shows it.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal suspend fun hideSelectedFilesSheet(
    sheetState: SheetState,
    showSelectedFilesSheetDelegate: MutableState<Boolean>,
) {
    if (sheetState.isVisible) {
        sheetState.hide()
    }
    // The flag is cleared even when the sheet was already hidden.
    showSelectedFilesSheetDelegate.value = false
}
