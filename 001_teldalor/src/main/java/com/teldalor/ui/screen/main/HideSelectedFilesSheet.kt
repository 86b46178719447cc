package com.teldalor.ui.screen.main

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

internal suspend fun hideSelectedFilesSheet(
    sheetState: SheetState,
    showSelectedFilesSheetDelegate: MutableState<Boolean>,
) {
    // Hiding only when visible avoids animating an already hidden sheet; the flag still clears
    // either way.
    if (sheetState.isVisible) {
        sheetState.hide()
    }
    showSelectedFilesSheetDelegate.value = false
}
