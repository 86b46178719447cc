package com.teldalor.ui.components.bookmark

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.DrawerBookmarkType

/**
 * One bookmark: its icon (a tick box while selecting), name and path; a click runs [onClick], a
 * long press ticks it. [trailingContent] holds the row's buttons.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BookmarkListItem(
    bookmark: DrawerBookmark,
    isSelected: Boolean = false,
    isSelectionMode: Boolean = false,
    onToggleSelection: () -> Unit = {},
    onClick: () -> Unit,
    trailingContent: @Composable () -> Unit = {},
) {
    ListItem(
        modifier = Modifier.testTag("bookmark:${bookmark.name}").combinedClickable(onClick = onClick, onLongClick = onToggleSelection),
        colors = if (isSelected) ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        else ListItemDefaults.colors(),
        leadingContent = {
            if (isSelectionMode) Checkbox(checked = isSelected, onCheckedChange = { onToggleSelection() })
            else Icon(if (bookmark.type == DrawerBookmarkType.Download) Icons.Default.Download else Icons.Default.Bookmark, null)
        },
        headlineContent = { Text(bookmark.name) },
        supportingContent = { Text(bookmark.path) },
        trailingContent = trailingContent,
    )
}
