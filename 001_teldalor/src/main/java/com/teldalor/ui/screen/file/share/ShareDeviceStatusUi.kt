/*
 * Bundles an icon, text label and tint color into one private status value for this file.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class ShareDeviceStatusUi(
    val icon: ImageVector,
    val label: String,
    val tint: Color
)
