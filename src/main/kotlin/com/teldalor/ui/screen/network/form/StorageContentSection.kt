/*
 * Renders a password-protection settings block for storage content, driven entirely by a
 * StorageContentFormState that it reads and calls back into. A switch toggles the feature. While
 * it is on, a password field, a generate button and a loss notice appear below it. A status line
 * then shows either the location's availability or the state's message, and a progress bar appears
 * while the state is busy. No control accepts input while busy.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.teldalor.ui.components.fields.PasswordOutlinedTextField

import strings.AppStrings

@Composable
internal fun StorageContentSection(state: StorageContentFormState, modifier: Modifier = Modifier) {
    // Unsupported protocols render nothing, not even an empty column.
    if (!state.supportedProtocol) return
    Column(
        modifier = modifier.fillMaxWidth().testTag("storage-content-section"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title all leftover width, which pushes the switch to the row's
            // trailing edge.
            Text(AppStrings.storage_content_title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // An enabled switch can always be turned off, but turning it on needs canConfigure.
            // For example, enabled=false with canConfigure=false leaves it disabled, while
            // enabled=true stays togglable.
            Switch(
                checked = state.enabled,
                onCheckedChange = state::changeEnabled,
                modifier = Modifier.testTag("storage-content-toggle").semantics {
                    // The Switch has no label of its own, so it reuses the visible title for
                    // accessibility.
                    contentDescription = AppStrings.storage_content_title
                },
                enabled = !state.busy && (state.canConfigure || state.enabled),
            )
        }
        if (state.enabled) {
            // The supporting text is chosen in priority order. A validation message wins and also
            // marks the field as an error. Otherwise existingLocation selects between the
            // existing-password hint and the length hint.
            PasswordOutlinedTextField(
                value = state.password,
                onValueChange = state::editPassword,
                label = { Text(AppStrings.storage_content_password) },
                modifier = Modifier.fillMaxWidth().testTag("storage-content-password-input"),
                isError = state.validationMessage != null,
                supportingText = {
                    Text(
                        state.validationMessage
                            ?: if (state.existingLocation) AppStrings.storage_content_existing_password_hint
                            else AppStrings.storage_content_password_length,
                    )
                },
                enabled = !state.busy,
            )
            // Generation is delegated to the state, and the field above shows whatever password
            // the state then holds.
            TextButton(
                onClick = state::generatePassword,
                modifier = Modifier.testTag("storage-content-generate-password"),
                enabled = !state.busy,
            ) { Text(AppStrings.storage_content_generate_password) }
            Text(
                text = AppStrings.storage_content_loss_notice,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // When a location exists, its status replaces state.message: unavailable is checked before
        // read-only, so an unavailable location never shows the read-only text. A null location
        // falls back to state.message.
        val message = state.location?.let {
            when {
                !it.available -> AppStrings.storage_content_unavailable
                !it.writable -> AppStrings.ui_read_only
                else -> state.message
            }
        } ?: state.message
        // Every message, including location status, uses the error color and a polite live region,
        // so screen readers announce each change without interrupting.
        message?.let {
            Text(
                text = it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // No progress value is passed, so the bar is indeterminate. It sits last in the column,
        // below the message.
        if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
