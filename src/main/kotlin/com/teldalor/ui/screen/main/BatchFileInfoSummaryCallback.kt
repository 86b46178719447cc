/*
 * Replaces the shared summary state with each summary it receives, serving as the callback
 * BatchFileInfoLoader hands to FileState.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.file.FilePropertySummary

internal class BatchFileInfoSummaryCallback(
    private val propertySummary: MutableState<FilePropertySummary?>,
) {
    suspend operator fun invoke(summary: FilePropertySummary) {
        propertySummary.value = summary
    }
}
