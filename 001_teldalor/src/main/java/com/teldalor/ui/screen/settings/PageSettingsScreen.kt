/*
 * Shows one full-width settings row with a headline title, a supporting subtitle and a trailing
 * switch.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun PageVisibilitySwitchItem(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The switch keeps no state of its own. It shows `checked` exactly as passed in and sends each
    // toggle to `onCheckedChange`, so it only moves once the caller updates `checked`.
    ListItem(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
            )
        },
    )
}
