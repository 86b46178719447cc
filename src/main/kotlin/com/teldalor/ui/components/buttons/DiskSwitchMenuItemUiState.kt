/*
 * Immutable value pairing an id with a title for one entry.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.runtime.Immutable

@Immutable
data class DiskSwitchMenuItemUiState(
    val id: String,
    val title: String,
)
