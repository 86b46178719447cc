/*
 * Gathers fixed layout sizes for the mcp screens as Dp values, plus two plain integer limits; the
 * object only declares values and holds no changing state.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object McpDimensions {
    val mediumWindowWidth: Dp = 600.dp
    val twoColumnBreakpoint: Dp = 840.dp
    /**
     * At the 840 dp breakpoint, this 440 dp pane leaves 400 dp of width beside it.
     */
    val leftPaneWidth: Dp = 440.dp

    val tokenItemMinWidth: Dp = 320.dp
    /**
     * Four columns of tokenItemMinWidth need at least 4 × 320 = 1280 dp.
     */
    const val maxTokenColumns: Int = 4
    val sectionGap: Dp = 32.dp
    val sectionHeaderPadding: Dp = 8.dp
    val sectionContentPadding: Dp = 16.dp
    val gap: Dp = 12.dp
    val smallGap: Dp = 8.dp
    val touchTarget: Dp = 48.dp

    // No top padding; the content starts directly below the app bar.
    val compactContentPadding: PaddingValues = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp)
    /**
     * Like the compact padding, it leaves the top at zero, only with 24 dp sides and bottom.
     */
    val expandedContentPadding: PaddingValues = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp)

    val endpointPickerHeight: Dp = 360.dp
    const val endpointSearchThreshold: Int = 6
    val qrCodeSize: Dp = 240.dp

    val dialogOuterPadding: Dp = 16.dp
    val dialogContentPadding: Dp = 24.dp
    val dialogHeaderPadding: Dp = 20.dp
    val dialogSectionPadding: Dp = 20.dp
    val dialogActionPadding: Dp = 12.dp
    val dialogSectionGap: Dp = 24.dp
    val dialogTonalElevation: Dp = 6.dp
    val tokenDialogMaxWidth: Dp = 760.dp
    val tokenDialogMaxHeight: Dp = 760.dp
    val permissionGridBreakpoint: Dp = 560.dp
}
