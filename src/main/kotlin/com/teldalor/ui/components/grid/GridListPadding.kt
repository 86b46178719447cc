package com.teldalor.ui.components.grid

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Bottom padding that keeps a grid's last row clear of the floating action button.
 */
fun getGridListFabPadding(): Dp = 88.dp
