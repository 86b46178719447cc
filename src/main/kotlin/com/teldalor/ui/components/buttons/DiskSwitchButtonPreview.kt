/*
 * Renders the network menu button in the design-time preview with fixed sample state, so it can be
 * inspected without running the app.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import strings.AppStrings

/**
 * Shows the network menu enabled with one sample item.
 */
@Preview
@Composable
private fun DeskNetworkMenuButtonPreview() {
    // Passing expanded as true shows the open menu, and the empty callbacks mean selecting or
    // dismissing leaves the preview unchanged.
    DeskNetworkMenuButton(
        expanded = true,
        uiState = DiskSwitchMenuUiState(
            title = AppStrings.ui_network,
            items = listOf(
                DiskSwitchMenuItemUiState(id = "network:smb://192.168.0.10", title = "NAS")
            )
        ),
        onSelect = {},
        onDismissRequest = {}
    )
}
