/*
 * Draws the share history list. historyStatusLabel turns a status into its label for both the row
 * and the detail dialog, and FileShareHistoryListItem lays out one record. The row holds no state:
 * tapping, retrying and deleting all go to the caller's callbacks, and the row only decides which
 * buttons to show.
 */
package com.teldalor.ui.components.fileshare

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.ShareHistoryDirection
import com.teldalor.extensions.formatFileSize
import com.teldalor.extensions.timestampToYMDHM
import com.teldalor.ui.state.file.FileShareStatus
import strings.AppStrings
import java.io.File

/**
 * The label of a share [status], as the history's status filter names it.
 */
internal fun historyStatusLabel(status: FileShareStatus): String = when (status) {
    // An exhaustive when with no else branch, so a new FileShareStatus value will not compile
    // until it gets a label here.
    FileShareStatus.WAITING -> AppStrings.ui_waiting
    FileShareStatus.SENDING -> AppStrings.ui_transmitting
    FileShareStatus.COMPLETED -> AppStrings.ui_completed
    FileShareStatus.REJECTED -> AppStrings.ui_rejected
    FileShareStatus.ERROR -> AppStrings.ui_error
}

/**
 * One share history row: direction icon, time, the first file's name (and how many there are),
 * device, size and status. A tap shows the details; a sent share that failed or was rejected can
 * be retried.
 */
@Composable
fun FileShareHistoryListItem(
    item: FileShareHistory,
    onRetry: () -> Unit,
    onShowDetail: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole row opens the details. Tags use the record id, so rows with the same file name
    // stay distinct. The headline is the first file's name, empty when there are no files, plus a
    // count only for two or more: three files give the first name followed by the count 3 in
    // brackets.
    ListItem(
        modifier = Modifier.testTag("share-history-${item.id}").clickable(onClick = onShowDetail),
        leadingContent = {
            Icon(
                if (item.direction == ShareHistoryDirection.OUTGOING) Icons.Filled.Upload else Icons.Filled.Download,
                contentDescription = if (item.direction == ShareHistoryDirection.OUTGOING) AppStrings.ui_sent else AppStrings.ui_received,
            )
        },
        overlineContent = { Text(item.createdAt.timestampToYMDHM()) },
        headlineContent = {
            Text(
                item.files.firstOrNull()?.let { File(it).name }.orEmpty() +
                    if (item.files.size > 1) " (${AppStrings.ui_arg0_items.format(item.files.size.toString())})" else "",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        supportingContent = {
            Text(
                "${item.deviceName} · ${item.size.formatFileSize()} · ${historyStatusLabel(item.status)}",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        trailingContent = {
            Row {
                // Retry appears only for shares this device sent that did not go through, meaning
                // ERROR or REJECTED outgoing records. Received, waiting, sending and completed
                // records show no retry.
                if (item.direction == ShareHistoryDirection.OUTGOING &&
                    (item.status == FileShareStatus.ERROR || item.status == FileShareStatus.REJECTED)
                ) {
                    IconButton(onClick = onRetry, modifier = Modifier.testTag("share-history-retry-${item.id}")) {
                        Icon(Icons.Filled.Replay, contentDescription = AppStrings.ui_retry)
                    }
                }
                // Delete is offered for every record, whatever its direction or status.
                IconButton(onClick = onDelete, modifier = Modifier.testTag("share-history-delete-${item.id}")) {
                    Icon(Icons.Filled.Delete, contentDescription = AppStrings.ui_delete)
                }
            }
        },
    )
}
