package com.teldalor.ui.components.model

/**
 * One path found in the clipboard; [index] is its place in the candidate list of the state.
 */
data class ClipboardPathCandidateUiState(
    val index: Int,
    val displayPath: String,
)

/**
 * The "which path to open" dialog of the clipboard.
 */
data class ClipboardPathDialogUiState(
    val candidates: List<ClipboardPathCandidateUiState>,
)
