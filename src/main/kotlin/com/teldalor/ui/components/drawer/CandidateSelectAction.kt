/*
 * Binds a candidate to a selection callback, so invoking it reports that candidate's index.
 */
package com.teldalor.ui.components.drawer

import com.teldalor.ui.components.model.ClipboardPathCandidateUiState

internal class CandidateSelectAction(
    private val onSelect: (Int) -> Unit,
    private val candidate: ClipboardPathCandidateUiState,
) : () -> Unit {
    override fun invoke() {
        onSelect(candidate.index)
    }
}
