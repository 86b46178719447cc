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
    DeskNetworkMenuButton(
        enabled = true,
        networkState = DiskSwitchMenuUiState(
            label = AppStrings.ui_network,
            items = listOf(
                DiskSwitchMenuItemUiState(id = "network:smb://192.168.0.10", label = "NAS")
            )
        ),
        onMenuItemClick = {},
        onSelectNone = {}
    )
}
