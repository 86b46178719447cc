package com.teldalor.ui.components.file

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import com.teldalor.data.main.DiskMenuPermission
import strings.AppStrings

/**
 * The item menu of a listed entry. An entry shows only when its action is given and [permission]
 * allows it ([DiskMenuPermission.read] for opening, info, favourite, copy, share;
 * [DiskMenuPermission.write] for paste, move, rename, delete). The menu opens expanded; every pick
 * closes it through [onMenuExpandedChange]. [includeTrigger] draws the three-dot button the menu
 * hangs from. The handlers keep the names the file screen's menu passes them under:
 * [onPasteCopy] pastes the marked entries into this folder ("Paste"), [onPasteInPlace] marks the
 * entry to copy ("Copy"), [onPasteMove] marks it to move ("Move"), [onRemoveCurrent] deletes it
 * after the snackbar's confirmation ("Delete"), [onDeleteCurrent] opens the copy to destinations
 * page ("Copy to").
 */
@Composable
fun FileMenu(
    permission: DiskMenuPermission,
    isFavorite: Boolean,
    showCollapsedItem: Boolean = false,
    includeTrigger: Boolean = true,
    onMenuExpandedChange: (Boolean) -> Unit,
    onPasteCopy: (() -> Unit)? = null,
    onPasteMove: (() -> Unit)? = null,
    onPasteInPlace: (() -> Unit)? = null,
    onRemoveCurrent: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
    onInfo: (() -> Unit)? = null,
    onToggleFavorite: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onRename: (() -> Unit)? = null,
    onStorageDetails: (() -> Unit)? = null,
    onNetworkStorageDetails: (() -> Unit)? = null,
    onDeleteCurrent: (() -> Unit)? = null,
) {
    var expanded by remember { mutableStateOf(!showCollapsedItem) }
    val setExpanded: (Boolean) -> Unit = {
        expanded = it
        onMenuExpandedChange(it)
    }

    @Composable
    fun Entry(text: String, icon: ImageVector, allowed: Boolean, action: (() -> Unit)?) {
        if (action == null || !allowed) return
        DropdownMenuItem(
            text = { Text(text) },
            leadingIcon = { Icon(icon, contentDescription = null) },
            modifier = Modifier.testTag("menu:$text"),
            onClick = {
                setExpanded(false)
                action()
            },
        )
    }

    Box {
        if (includeTrigger) {
            IconButton(onClick = { setExpanded(!expanded) }) {
                Icon(Icons.Default.MoreVert, contentDescription = AppStrings.ui_more_actions)
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { setExpanded(false) }) {
            Entry(AppStrings.ui_open, Icons.Default.OpenInNew, permission.read, onOpen)
            Entry(AppStrings.ui_paste, Icons.Default.ContentPaste, permission.write, onPasteCopy)
            Entry(AppStrings.ui_copy, Icons.Default.ContentCopy, permission.read, onPasteInPlace)
            Entry(AppStrings.ui_move, Icons.Default.DriveFileMove, permission.write, onPasteMove)
            Entry(AppStrings.ui_delete, Icons.Default.Delete, permission.write, onRemoveCurrent)
            Entry(AppStrings.ui_copy_to, Icons.Default.ContentCopy, permission.read, onDeleteCurrent)
            Entry(AppStrings.ui_rename, Icons.Default.DriveFileRenameOutline, permission.write, onRename)
            Entry(AppStrings.ui_file_information, Icons.Default.Info, permission.read, onInfo)
            Entry(
                if (isFavorite) AppStrings.ui_remove_favorite else AppStrings.ui_favorite,
                if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                permission.read,
                onToggleFavorite,
            )
            Entry(AppStrings.ui_share, Icons.Default.Share, permission.read, onShare)
            Entry(AppStrings.storage_versions, Icons.Default.Edit, permission.read, onStorageDetails)
            Entry(AppStrings.storage_sharing, Icons.Default.Share, permission.read, onNetworkStorageDetails)
        }
    }
}
