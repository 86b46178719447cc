/*
 * Draws one drawer row for a local folder path, a folder icon beside the path on a single line.
 * The caller passes in the hover flag and applies any drag-and-drop handling through the modifier.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A local folder in the drawer that dragged files can be dropped on; highlighted while a drag
 * hovers over it.
 */
@Composable
fun LocalFileDropRow(path: String, isHovered: Boolean, modifier: Modifier = Modifier) {
    // The background is always present and only its colour changes, so hovering never shifts the
    // layout.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (isHovered) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                RoundedCornerShape(24.dp),
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Folder, contentDescription = null)
        Spacer(Modifier.width(12.dp))
        // A long path is cut to one line and ends in an ellipsis, so its end can be hidden.
        Text(path, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
