/*
 * Pairs the button label with whether a progress indicator replaces the icon.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.runtime.Immutable

@Immutable
data class TestConnectionButtonContentState(
    val text: String,
    val showProgress: Boolean,
)
