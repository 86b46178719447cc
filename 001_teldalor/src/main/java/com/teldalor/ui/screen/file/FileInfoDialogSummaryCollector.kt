/*
 * Acts as a suspending collector that writes each received file property summary into the held
 * Compose state.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.file.FilePropertySummary

private class FileInfoDialogSummaryCollector(
    private val propertySummary: MutableState<FilePropertySummary?>
) : suspend (FilePropertySummary?) -> Unit {
    override suspend fun invoke(summary: FilePropertySummary?) {
        // A null summary is stored as it is and clears the state.
        propertySummary.value = summary
    }
}
