/*
 * Renders one copy endpoint's section of the destination picker. A header shows the protocol icon,
 * the endpoint name, a browse button and a tri-state select-all box. Below it come the endpoint's
 * save locations, each with remove and select controls, and a footer with a loading indicator or
 * an error with retry. Nothing is stored here: every flag comes from the parameters, and each user
 * action is passed back through a callback. A row's state is found by matching its directory with
 * sameLocation against the selected, accepted and load.destinations lists.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.teldalor.ui.state.file.CopyDestination
import com.teldalor.ui.state.file.CopyDestinationLoad
import com.teldalor.ui.state.file.CopyEndpointIdentity

import strings.AppStrings

/**
 * Stateless: the caller keeps selected, accepted, selection and busy up to date after each
 * callback, or the UI will not change.
 */
@Composable
private fun CopyDestinationContent(
    endpoint: CopyEndpointIdentity,
    targets: List<CopyDestination>,
    load: CopyDestinationLoad?,
    busy: Boolean,
    name: String,
    browseTarget: CopyDestination?,
    onBrowse: (CopyDestination) -> Unit,
    selection: ToggleableState,
    onToggleResource: (List<CopyDestination>) -> Unit,
    editable: List<CopyDestination>,
    canSelect: Boolean,
    selected: List<CopyDestination>,
    accepted: List<CopyDestination>,
    onRemove: (CopyDestination) -> Unit,
    onToggle: (CopyDestination) -> Unit,
    onRetry: (CopyEndpointIdentity) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("copy-resource-header:${endpoint.connectionBinding}"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                imageVector = copyDestinationIcon(endpoint.endpoint.protocol),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Text(
                text = name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // A click with a null browseTarget does nothing, and the button is also disabled then
            // or while busy.
            IconButton(
                onClick = { browseTarget?.let(onBrowse) },
                enabled = !busy && browseTarget != null,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("copy-add-directory:${endpoint.connectionBinding}")
            ) {
                Icon(
                    Icons.Default.FolderOpen,
                    AppStrings.copy_destination_add_directory
                )
            }
            // The box does not work out its own state. It shows the caller's selection value and
            // sends the whole editable list to onToggleResource. It is enabled by canSelect alone.
            TriStateCheckbox(
                state = selection,
                onClick = { onToggleResource(editable) },
                enabled = canSelect,
                modifier = Modifier
                    .size(48.dp)
                    .semantics(mergeDescendants = false) {
                        testTag = "copy-resource-select"
                        stateDescription = "select_$name"
                    }
                    .testTag("copy-resource-select:${endpoint.connectionBinding}")
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        Text(
            text = AppStrings.copy_destination_save_locations,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The empty-list notice appears only when nothing is loading and there is no error. A null
        // load counts as neither, so it shows. While loading, the spinner in the footer stands in
        // for it. On error, the error text does.
        if (targets.isEmpty() && load?.loading != true && load?.error == null) {
            Text(
                text = AppStrings.copy_destination_no_targets,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Every flag below compares directories with sameLocation rather than object equality, so
        // a matching location counts even when it is a different CopyDestination instance.
        targets.forEach { target ->
            val isChecked = selected.any { it.directory.sameLocation(target.directory) }
            // A submitted target is locked. Its remove button and checkbox are disabled, and it
            // shows the submitted label in place of any unavailable reason.
            val isSubmitted = accepted.any { it.directory.sameLocation(target.directory) }
            // False whenever load or its destinations list is null, so the home-directory label
            // needs a loaded result.
            val isDefault = load?.destinations?.any { it.directory.sameLocation(target.directory) } == true
            // The target's own reason takes precedence over the endpoint-wide load error. A load
            // error therefore marks every target without its own reason as unavailable.
            val unavailable = target.unavailableReason ?: load?.error
            // A checked target stays toggleable so it can be unchecked even when unavailable.
            val enabled = !busy && !isSubmitted && (isChecked || unavailable == null)
            // Example with busy false and not submitted. If the load error is "timeout" and the
            // target is unchecked, the checkbox is disabled. If the same target is checked, it
            // stays enabled so it can be cleared.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("copy-target:${endpoint.connectionBinding}:${target.directory.location.path}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // A target matching a loaded default destination is labelled as the home
                    // directory. Otherwise its name is used, and a blank name falls back to the
                    // path, which is also shown on the next line.
                    Text(
                        text = if (isDefault) AppStrings.copy_destination_home_directory
                        else target.name.ifBlank { target.directory.location.path },
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = target.directory.location.path,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The submitted label and the unavailable reason never appear together.
                    // Submission wins, so a submitted row hides the error.
                    if (isSubmitted) {
                        Text(
                            text = AppStrings.copy_destination_submitted_target,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary
                        )
                    } else {
                        unavailable?.let {
                            Text(
                                text = it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
                // Removal depends only on busy and submission. An unavailable or checked target
                // can still be removed.
                IconButton(
                    onClick = { onRemove(target) },
                    enabled = !busy && !isSubmitted,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag(
                            "copy-remove-directory:${endpoint.connectionBinding}:${target.directory.location.path}"
                        )
                ) {
                    Icon(
                        Icons.Default.Close,
                        AppStrings.copy_destination_remove_directory
                    )
                }
                // The new checked value is ignored. onToggle gets the target, and the shown state
                // is recomputed from selected on the next composition.
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { onToggle(target) },
                    enabled = enabled,
                    modifier = Modifier
                        .size(48.dp)
                        .semantics(mergeDescendants = false) {
                            testTag = "copy-select-directory"
                            stateDescription = "select_${target.directory.location.path}"
                        }
                        .testTag(
                            "copy-select-directory:${endpoint.connectionBinding}:${target.directory.location.path}"
                        )
                )
            }
        }

        // Loading takes priority. An error left in load is not shown and retry is not offered
        // until loading is false.
        if (load?.loading == true) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(
                    text = AppStrings.ui_loading,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else if (load?.error != null) {
            // With targets present, the error already shows on each row that lacks its own reason.
            // The standalone error text appears only when the list is empty.
            if (targets.isEmpty()) {
                Text(load.error ?: "", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
            }
            // Retry passes back this endpoint's identity, so the caller reloads just this
            // endpoint. It is disabled while busy.
            TextButton(onClick = { onRetry(endpoint) }, enabled = !busy) {
                Text(AppStrings.connection_edit_retry_connection)
            }
        }
    }
}
