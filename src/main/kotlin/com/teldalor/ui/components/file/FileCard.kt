/*
 * Draws one entry of a file listing in two layouts, a list row and a grid tile, which share the
 * same helpers. Both get the entry's picture from rememberThumbnail, which loads it once per path
 * and modification time, and fall back to FileIcon when there is none. Both attach the same
 * gestures through fileClicks and mark a pending copy, move or delete through OperationBadge.
 * Selection, favourite and operation state all come from the caller. The composables hold no state
 * of their own except the loaded thumbnail.
 */
package com.teldalor.ui.components.file

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.extensions.formatFileSize
import com.teldalor.extensions.timestampToYMDHM
import com.teldalor.ui.thumbnail.DefaultFileThumbnailLoader

/**
 * What is being done to a listed entry: marked for copy or move, or being deleted.
 */
enum class FileItemOperationStatus {
    /**
     * Each value picks its own badge icon in OperationBadge; a null status there means no
     * operation and no badge.
     */
    Copy,
    Move,
    Delete,
}

/**
 * The icon of [file]: a folder, a picture or a document.
 */
@Composable
fun FileIcon(file: FileSimpleInfo, modifier: Modifier = Modifier) {
    // Directories are tested first, so a folder whose name ends in a picture extension still gets
    // the folder icon.
    val icon = when {
        file.isDirectory -> Icons.Outlined.Folder
        // The match is exact against these lower-case dotted extensions: a mineType of ".jpg"
        // gives the picture icon, while ".JPG" or "jpg" falls through to the document icon.
        file.mineType in setOf(".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp") -> Icons.Outlined.Image
        else -> Icons.Outlined.Description
    }
    // Decorative only, with no content description, so the name text beside it carries the
    // meaning.
    Icon(icon, contentDescription = null, modifier = modifier)
}

/**
 * Returns the entry's thumbnail, or null until one has loaded or when none can be had. The state
 * is keyed on path and modification time, so another path or a newer time starts again from null
 * and reloads, while an unchanged file keeps its bitmap across recompositions.
 */
@Composable
private fun rememberThumbnail(
    file: FileSimpleInfo,
    thumbnailLoader: DefaultFileThumbnailLoader,
    loadThumbnail: Boolean,
): ImageBitmap? {
    var bitmap by remember(file.path, file.updatedDate) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(file.path, file.updatedDate, loadThumbnail) {
        // loadThumbnail is an effect key, so switching it on starts the load. The bitmap == null
        // test stops a second load when the flag turns off and on again for the same file version.
        // supports rules out files the loader cannot handle, and a null result leaves the icon in
        // place.
        if (loadThumbnail && bitmap == null && thumbnailLoader.supports(file)) bitmap = thumbnailLoader.load(file)
    }
    return bitmap
}

/**
 * Draws nothing for a null status; otherwise draws an 18 dp icon in the primary colour, described
 * by the enum name, such as "Move".
 */
@Composable
private fun OperationBadge(status: FileItemOperationStatus?) {
    val icon = when (status) {
        FileItemOperationStatus.Copy -> Icons.Default.ContentCopy
        FileItemOperationStatus.Move -> Icons.Default.DriveFileMove
        FileItemOperationStatus.Delete -> Icons.Default.Delete
        // Leaves the composable before any icon is drawn, which also lets status be used as
        // non-null below.
        null -> return
    }
    Icon(icon, contentDescription = status.name, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
}

/**
 * Gesture handling shared by both layouts: a click calls onClick and a long press calls
 * onToggleSelection. The press listener opens the menu on a secondary (right) button press, but
 * only when the menu is enabled and a handler is given. A primary press does nothing here and is
 * left to combinedClickable.
 */
@OptIn(ExperimentalFoundationApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
private fun Modifier.fileClicks(
    isSelectionMode: Boolean,
    onClick: () -> Unit,
    onToggleSelection: () -> Unit,
    onMenuRequest: (() -> Unit)?,
    enableLongPressMenu: Boolean,
): Modifier = this
    .combinedClickable(
        onClick = onClick,
        onLongClick = onToggleSelection,
    )
    .onPointerEvent(PointerEventType.Press) { event ->
        if (event.buttons.isSecondaryPressed && enableLongPressMenu && onMenuRequest != null) onMenuRequest()
    }

/**
 * One entry of a listing in list form: icon or thumbnail, name, size and date; a tick box while
 * selecting; a star for a favourite. A click opens, a long press ticks or unticks it, a right
 * click or the trailing button asks for the item menu ([onMenuRequest], only with
 * [enableLongPressMenu]); [trailingContent] holds the menu.
 */
@Composable
fun FileCard(
    file: FileSimpleInfo,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    isFavorite: Boolean,
    operationStatus: FileItemOperationStatus?,
    thumbnailLoader: DefaultFileThumbnailLoader,
    loadThumbnail: Boolean,
    modifier: Modifier = Modifier,
    onToggleSelection: () -> Unit,
    onClick: () -> Unit,
    onMenuRequest: (() -> Unit)?,
    enableLongPressMenu: Boolean = true,
    highlighted: Boolean = false,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // Read before the layout, so the same cached bitmap feeds the leading slot.
    val thumbnail = rememberThumbnail(file, thumbnailLoader, loadThumbnail)
    // The file:<name> tag lets UI tests find a row by file name. A ticked row and an externally
    // highlighted row share one highlight colour. The second line holds only the modified time for
    // folders; for files it holds the size, two spaces, then the time.
    ListItem(
        modifier = modifier
            .testTag("file:${file.name}")
            .fileClicks(isSelectionMode, onClick, onToggleSelection, onMenuRequest, enableLongPressMenu),
        colors = if (isSelected || highlighted) ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        else ListItemDefaults.colors(),
        leadingContent = {
            if (isSelectionMode) {
                // Selection mode wins over the thumbnail: the tick box replaces the leading image.
                // Its new-value argument is ignored because onToggleSelection flips the caller's
                // own state.
                Checkbox(checked = isSelected, onCheckedChange = { onToggleSelection() })
            } else if (thumbnail != null) {
                // Cropped to a 40 dp square, so rows keep the same leading size as the icon
                // fallback.
                Image(thumbnail, contentDescription = null, modifier = Modifier.size(40.dp), contentScale = ContentScale.Crop)
            } else {
                FileIcon(file, Modifier.size(40.dp))
            }
        },
        headlineContent = { Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Text(
                (if (file.isDirectory) "" else file.size.formatFileSize() + "  ") + file.updatedDate.timestampToYMDHM(),
                maxLines = 1,
            )
        },
        trailingContent = {
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                // Badge and star come before the menu button, so they stay visible whether or not
                // a menu is offered.
                OperationBadge(operationStatus)
                if (isFavorite) Icon(Icons.Default.Star, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary)
                // Same condition as the right-click path in fileClicks, so both ways to the menu
                // are on or off together.
                if (onMenuRequest != null && enableLongPressMenu) {
                    // Putting the button and trailingContent in one Box gives a dropdown inside
                    // trailingContent the button as its anchor.
                    Box {
                        androidx.compose.material3.IconButton(onClick = onMenuRequest, modifier = Modifier.testTag("more:${file.name}")) {
                            Icon(androidx.compose.material.icons.Icons.Default.MoreVert, contentDescription = null)
                        }
                        trailingContent?.invoke()
                    }
                }
            }
        },
    )
}

/**
 * One entry of a listing in grid form: a large icon or thumbnail above the name. Clicks as in
 * [FileCard]; [anchoredMenuContent] holds the item menu.
 */
@Composable
fun FileGridCard(
    file: FileSimpleInfo,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    isFavorite: Boolean = false,
    operationStatus: FileItemOperationStatus?,
    thumbnailLoader: DefaultFileThumbnailLoader,
    loadThumbnail: Boolean,
    modifier: Modifier = Modifier,
    onToggleSelection: () -> Unit,
    onClick: () -> Unit,
    onMenuRequest: (() -> Unit)?,
    enableLongPressMenu: Boolean = true,
    highlighted: Boolean = false,
    anchoredMenuContent: (@Composable () -> Unit)? = null,
) {
    // Uses the same thumbnail cache as FileCard and follows loadThumbnail the same way.
    val thumbnail = rememberThumbnail(file, thumbnailLoader, loadThumbnail)
    // Unlike FileCard, the tile draws no three-dot button: the menu is reached by right click
    // through fileClicks, and its content sits at the bottom right.
    Card(
        modifier = modifier
            .testTag("file:${file.name}")
            .fileClicks(isSelectionMode, onClick, onToggleSelection, onMenuRequest, enableLongPressMenu),
        colors = if (isSelected || highlighted) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        else CardDefaults.cardColors(),
    ) {
        // A Box, so badges, tick box and menu anchor can be laid over the tile's corners; later
        // children draw above earlier ones.
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // weight(1f) gives the picture all the height the name leaves, so tiles of one
                // size keep their names level at the bottom.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (thumbnail != null) {
                        // Fit rather than Crop, so the whole picture shows inside the tile.
                        Image(thumbnail, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    } else {
                        // A 56 dp icon, larger than the 40 dp one in list rows.
                        FileIcon(file, Modifier.size(56.dp))
                    }
                }
                // Two lines here against one in the list row, since grid tiles are narrow.
                Text(file.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            // Badge and star go top right and the tick box top left, so they never overlap.
            androidx.compose.foundation.layout.Row(Modifier.align(Alignment.TopEnd)) {
                OperationBadge(operationStatus)
                if (isFavorite) Icon(Icons.Default.Star, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary)
            }
            if (isSelectionMode) {
                Checkbox(checked = isSelected, onCheckedChange = { onToggleSelection() }, modifier = Modifier.align(Alignment.TopStart))
            }
            // The box is always composed and stays empty without menu content, which makes the
            // bottom-right corner the menu's anchor.
            Box(Modifier.align(Alignment.BottomEnd)) { anchoredMenuContent?.invoke() }
        }
    }
}
