package com.teldalor.ui.components.appbar

import androidx.compose.runtime.Immutable

/**
 * Immutable, presentation-oriented state for the path switch dropdown.
 */
@Immutable
data class PathSwitchDropdownUiState(
    val items: List<PathSwitchDropdownItem>
)
