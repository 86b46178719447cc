/*
 * Suspending callback that writes a fetched file property summary into the dialog's Compose state,
 * so readers of that state recompose with it.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.ui.state.file.FilePropertySummary

internal class FileInfoDialogSummarySetter(
    private val propertySummaryState: MutableState<FilePropertySummary>,
) : suspend (FilePropertySummary) -> Unit {
    override suspend fun invoke(summary: FilePropertySummary) {
        propertySummaryState.value = summary
    }
}
