package com.teldalor.ui.screen.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * One tile of the toolbox.
 */
internal data class ToolboxEntry(
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)

@Composable
internal fun ToolboxEntryItem(entry: ToolboxEntry) {
    Card(
        onClick = entry.onClick,
        modifier = Modifier.padding(4.dp).fillMaxWidth().testTag("toolbox-${entry.title}"),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(entry.icon, contentDescription = null, modifier = Modifier.size(32.dp))
            Text(entry.title, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
        }
    }
}
