/*
 * Shows the file menu items in an IDE preview, using a preview permission and handlers that do
 * nothing, so the menu layout can be checked without real files or actions.
 */
package com.teldalor.ui.screen.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.tooling.preview.Preview
import com.teldalor.data.main.DiskMenuPermission
import com.teldalor.ui.components.file.FileMenuItems

/**
 * Private and marked as a preview, so it renders with a background in the IDE and is not called
 * from app code.
 */
@Composable
@Preview(showBackground = true)
private fun RemoteFilesOnboardingPreview() {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Every callback is an empty lambda, so tapping items in the preview has no effect.
        FileMenuItems(
            permission = remoteFilesPreviewDeviceMenuPermission(),
            onInfoClick = {},
            onRenameClick = {},
            onDeleteClick = {},
            onToOtherRemoteClick = {},
            onPickItemsClick = {},
            onScanAllClick = {},
            onSaveFolderIndexClick = {},
        )
    }
}
