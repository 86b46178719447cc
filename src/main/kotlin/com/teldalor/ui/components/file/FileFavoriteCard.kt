/*
 * Draws one saved favourite as a list row, built only from the FileFavorite record and the
 * caller's selection state. The leading slot reuses FileIcon by wrapping the record's name, path
 * and directory flag in a FileSimpleInfo. In selection mode the icon and the pin and delete
 * buttons give way to a tick box, so only selection gestures remain.
 */
package com.teldalor.ui.components.file

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.db.FileFavorite
import strings.AppStrings

/**
 * One favourite: icon, name and path; a click opens it, a long press ticks it. The pin button
 * ([onTogglePersistence]) pins or unpins it, the delete button ([onRemove]) removes it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileFavoriteCard(
    favorite: FileFavorite,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onTogglePersistence: () -> Unit,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onSelectionToggle: () -> Unit,
) {
    // Click and long press go to onClick and onSelectionToggle in every mode; the favorite:<name>
    // tag finds the row in UI tests.
    ListItem(
        modifier = Modifier.testTag("favorite:${favorite.name}").combinedClickable(onClick = onClick, onLongClick = onSelectionToggle),
        colors = if (isSelected) ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        else ListItemDefaults.colors(),
        leadingContent = {
            if (isSelectionMode) Checkbox(checked = isSelected, onCheckedChange = { onSelectionToggle() })
            else FileIcon(FileSimpleInfo(favorite.name, favorite.path, favorite.isDirectory, mineType = FileSimpleInfo.extensionOf(favorite.name)))
        },
        headlineContent = { Text(favorite.name) },
        supportingContent = { Text(favorite.path) },
        trailingContent = {
            if (!isSelectionMode) Row {
                // The pin state is read from favorite.isFixed. A tap only reports the request, and
                // the icon changes once the caller passes an updated record.
                IconButton(onClick = onTogglePersistence, modifier = Modifier.testTag("pin:${favorite.name}")) {
                    Icon(
                        if (favorite.isFixed) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                        contentDescription = if (favorite.isFixed) AppStrings.ui_unpin else AppStrings.ui_pin,
                    )
                }
                // Calls onRemove straight away; the row asks for no confirmation itself.
                IconButton(onClick = onRemove, modifier = Modifier.testTag("remove:${favorite.name}")) {
                    Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_delete)
                }
            }
        },
    )
}
