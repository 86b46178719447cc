package com.teldalor.ui.components.model

import androidx.compose.runtime.Immutable

/**
 * Immutable wrapper for a list of strings.
 */
@Immutable
data class StringListUiState(
    val items: List<String> = emptyList(),
)
