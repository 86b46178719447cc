/*
 * Shows one clipboard path candidate as its display path text.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.teldalor.ui.components.model.ClipboardPathCandidateUiState

@Composable
internal fun CandidateHeadline(
    candidate: ClipboardPathCandidateUiState,
) {
    run {
        // Paths longer than two lines are cut off with an ellipsis, so the row height stays
        // bounded.
        Text(
            text = candidate.displayPath,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
