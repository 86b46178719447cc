/*
 * Previews BookmarkListItem with one sample Download bookmark whose name comes from AppStrings,
 * and a click handler that does nothing.
 */
package com.teldalor.ui.components.bookmark

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.DrawerBookmarkType
import strings.AppStrings

@Preview
@Composable
private fun BookmarkListItemPreview() {
    // Hard-coded sample values, so the preview reads nothing from storage.
    val bookmark = DrawerBookmark(
        id = 1L,
        name = AppStrings.ui_download,
        type = DrawerBookmarkType.Download,
        path = "/Downloads",
    )
    BookmarkListItem(bookmark, onClick = {})
}
