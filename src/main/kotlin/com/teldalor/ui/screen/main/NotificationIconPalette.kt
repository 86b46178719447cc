/*
 * Pairs an icon vector with the color its content is drawn in.
 */
package com.teldalor.ui.screen.main

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class NotificationIconPalette(
    val icon: ImageVector,
    val contentColor: Color,
)
