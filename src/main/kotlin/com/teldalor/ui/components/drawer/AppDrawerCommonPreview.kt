/*
 * Renders design-time previews of the drawer header, a drawer item with empty content, and the
 * file drop row. Titles come from strings.AppStrings.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun AppDrawerHeaderPreview() {
    AppDrawerHeader(
        title = strings.AppStrings.ui_equipment,
        actions = {}
    )
}

@Preview
@Composable
private fun AppDrawerItemPreview() {
    AppDrawerItem(
        title = strings.AppStrings.ui_bookmark_label,
        trailingContent = {},
        content = {}
    )
}

@Preview
@Composable
private fun LocalFileDropRowPreview() {
    LocalFileDropRow(
        path = "/Documents",
        isHovered = false
    )
}

/**
 * This preview uses the same path as the one above with isHovered set to true, so the two drop row
 * states can be compared side by side.
 */
@Preview
@Composable
private fun LocalFileDropRowHoveredPreview() {
    LocalFileDropRow(
        path = "/Documents",
        isHovered = true
    )
}
