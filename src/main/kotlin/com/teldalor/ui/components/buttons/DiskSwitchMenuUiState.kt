/*
 * Immutable value holding a title and its list of entry states.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.runtime.Immutable

@Immutable
data class DiskSwitchMenuUiState(
    val title: String,
    val items: List<DiskSwitchMenuItemUiState>,
)
