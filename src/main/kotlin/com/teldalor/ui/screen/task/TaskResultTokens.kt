/*
 * Holds the fixed dp sizes for the task result screen: a spacing scale of 4, 8, 16 and 24, plus
 * sizes for touch targets, icons and layout widths.
 */
package com.teldalor.ui.screen.task

import androidx.compose.ui.unit.dp

private object TaskResultTokens {
    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 16.dp
    val spacingLg = 24.dp
    val minimumTouchTarget = 48.dp
    val taskIconContainerSize = 56.dp
    val taskIconSize = 28.dp
    val emptyStateMinHeight = 220.dp
    val messageFilterMaxWidth = 280.dp
    val infoPanelWidth = 320.dp
    val resultGridMinItemWidth = 360.dp
    val floatingActionButtonClearance = 96.dp
}
