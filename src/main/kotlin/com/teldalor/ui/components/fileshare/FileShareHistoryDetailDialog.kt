/*
 * Shows every stored field of one share record in a dialog. DetailRow lines up a fixed-width label
 * against its value, and the body scrolls within a height cap. A selection container lets the user
 * copy any of the text. The dialog keeps no state and closes only through onDismiss.
 */
package com.teldalor.ui.components.fileshare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.ShareHistoryDirection
import com.teldalor.extensions.formatFileSize
import com.teldalor.extensions.timestampToYMDHM
import strings.AppStrings

@Composable
private fun DetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // A fixed 110 dp label column makes every value start at the same x.
        Text(label, style = MaterialTheme.typography.labelLarge, modifier = Modifier.width(110.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Everything recorded of one share: direction, device, status, time, size, the reason it failed
 * and the path of every file.
 */
@Composable
fun FileShareHistoryDetailDialog(history: FileShareHistory, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (history.direction == ShareHistoryDirection.OUTGOING) AppStrings.ui_sent else AppStrings.ui_received) },
        text = {
            SelectionContainer {
                // Capped at 420 dp and scrollable, so a long file list scrolls inside the dialog
                // instead of growing it.
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Name and address go on separate lines and empty parts are dropped, so a
                    // record with only a name shows just the name.
                    DetailRow(AppStrings.ui_device, listOf(history.deviceName, history.deviceAddress).filter { it.isNotEmpty() }.joinToString("\n"))
                    // Status is a formatted sentence rather than a DetailRow, using the same label
                    // as the list row.
                    Text(AppStrings.ui_status_arg0.format(historyStatusLabel(history.status)), style = MaterialTheme.typography.bodyMedium)
                    DetailRow(AppStrings.ui_created, history.createdAt.timestampToYMDHM())
                    DetailRow(AppStrings.ui_size, history.size.formatFileSize())
                    // No error row appears when message is null.
                    history.message?.let { DetailRow(AppStrings.ui_error, it) }
                    // One path per line, in stored order.
                    DetailRow(AppStrings.ui_path, history.files.joinToString("\n"))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_close) } },
    )
}
