/*
 * Click callback that stores this history as the selected one and then sets the detail dialog flag
 * to true, so the selection is set before the dialog opens.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileShareHistory

internal class ShowHistoryDetailAction(private val history: FileShareHistory, private val selectedHistory: MutableState<FileShareHistory?>, private val showDetailDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        FileShareHistoryScreen.setSelectedHistory(selectedHistory, history)
        FileShareHistoryScreen.setShowDetailDialog(showDetailDialog, true)
    }
}
