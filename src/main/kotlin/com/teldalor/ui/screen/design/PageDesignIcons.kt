/*
 * Provides two icons without content descriptions: a chevron at Icon's default size, and an info
 * icon sized like status widgets.
 */
package com.teldalor.ui.screen.design

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.teldalor.ui.components.status.StatusWidgetDefaults

@Composable
internal fun ChevronRightIcon() {
    // A null description makes screen readers skip the icon, so its meaning must come from nearby
    // text.
    Icon(
        imageVector = Icons.Default.ChevronRight,
        contentDescription = null
    )
}

@Composable
internal fun InfoIcon() {
    Icon(
        imageVector = Icons.Default.Info,
        contentDescription = null,
        modifier = Modifier.size(StatusWidgetDefaults.visualSize)
    )
}
