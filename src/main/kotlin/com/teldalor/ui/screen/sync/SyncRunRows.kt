package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.teldalor.ui.state.main.SyncFailureItem
import com.teldalor.ui.state.main.SyncRunDetailRow
import com.teldalor.ui.state.main.SyncRunItem
import strings.AppStrings

/** One row of a run's details: kind, path, the participant's name, the message, and a retry of a failed item. */
@Composable
internal fun SyncRunDetailRowItem(row: SyncRunDetailRow, participants: Map<String, String>, onRetryItem: ((SyncRunItem) -> Unit)?) {
    val item = row.item
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(syncResultLabel(row.kind) + " · " + item.path, style = MaterialTheme.typography.bodyMedium)
            participants[item.participant]?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (item.message.isNotBlank()) {
                Text(
                    item.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (item.success) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                )
            }
        }
        if (!item.success && onRetryItem != null) {
            TextButton(onClick = { onRetryItem(item) }) { Text(AppStrings.ui_retry) }
        }
    }
}

/** One failed file of a run: its path and why it failed. */
@Composable
internal fun SyncFailureRow(item: SyncFailureItem) {
    Column(Modifier.fillMaxWidth()) {
        Text(item.path, style = MaterialTheme.typography.bodyMedium)
        Text(item.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
}
