/*
 * One dropdown entry pairing a display name with its path string.
 */
package com.teldalor.ui.components.appbar

import androidx.compose.runtime.Immutable

@Immutable
data class PathSwitchDropdownItem(
    val name: String,
    val path: String
)
