/*
 * Renders one connection's card in the copy destination list. It narrows the shared candidate,
 * selected and accepted lists to destinations whose directory belongs to the given endpoint, and
 * derives counts and a tri-state header selection from them. A loading resource shows a spinner,
 * and a resource with an error shows its message and a retry button. Otherwise the card shows a
 * header that can browse or toggle all addable destinations, followed by one row per destination.
 * Entries in different lists are matched with sameLocation on their directories, not by object
 * equality. Every user action leaves through a callback; the function keeps no state of its own.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import strings.AppStrings
import com.teldalor.ui.state.file.CopyDestination
import com.teldalor.ui.state.file.CopyDestinationLoad
import com.teldalor.ui.state.file.CopyDestinationUnavailableReason
import com.teldalor.ui.state.file.CopyEndpointIdentity

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ResourceItem(
	endpoint: CopyEndpointIdentity,
	resources: List<CopyDestinationLoad>,
	candidates: List<CopyDestination>,
	selected: List<CopyDestination>,
	accepted: List<CopyDestination>,
	busy: Boolean,
	onRetry: (CopyEndpointIdentity) -> Unit,
	onBrowse: (CopyDestination) -> Unit,
	onToggleResource: (List<CopyDestination>) -> Unit,
	onRemove: (CopyDestination) -> Unit,
	onToggle: (CopyDestination) -> Unit,
) {
		// The first load entry with a matching endpoint is used; null means there is no load
		// record, and the later checks then treat the card as neither loading nor failed.
		val resource = resources.firstOrNull { item -> item.endpoint == endpoint }
		val destinations = candidates.filter { item -> item.directory.endpoint == endpoint }
		// Only this endpoint's destinations are counted, so a selected entry from another
		// connection never adds to the count; for example, 3 destinations with 2 of them selected
		// gives 2.
		val selectedDestinations = destinations.count { item -> selected.any { selected -> selected.directory.sameLocation(item.directory) } }
		// Destinations already accepted at the same location are left out; the header toggle
		// passes only this list.
		val addable = destinations.filterNot { item -> accepted.any { accepted -> accepted.directory.sameLocation(item.directory) } }
		// The header checkbox is enabled only when not busy and something is addable, and then
		// either some destination is already selected, or the load has no error and at least one
		// addable destination has no unavailable reason.
		val selectable = !busy && addable.isNotEmpty() && (selectedDestinations > 0 || resource?.error == null && addable.any { item -> item.unavailableReason == null })
		// With 3 destinations, 0 selected gives Off, 3 gives On, and 1 or 2 gives Indeterminate;
		// with no destinations the count is 0, so the first branch wins.
		val resourceSelection = when (selectedDestinations) {
			0 -> ToggleableState.Off
			destinations.size -> ToggleableState.On
			else -> ToggleableState.Indeterminate
		}
		// The browse target is tried in this order: the load's first destination, but only if none
		// of this endpoint's candidates shares its location; then the first selected candidate;
		// then the first candidate. A null result disables the browse button.
		val browseDestination = resource?.destinations?.firstOrNull()?.takeIf { item -> destinations.none { it.directory.sameLocation(item.directory) } } ?: destinations.firstOrNull { item -> selected.any { selected -> selected.directory.sameLocation(item.directory) } } ?: destinations.firstOrNull()
		// Without a load record the name comes from the first candidate, so callers must supply
		// either a record or at least one candidate, or first() throws NoSuchElementException.
		val resourceName = resource?.connectionName ?: destinations.first().connectionName
		val resourceColors = when {
			selectedDestinations > 0 -> MaterialTheme.colorScheme.secondaryContainer
			else -> MaterialTheme.colorScheme.surfaceContainerLow
		}
		val large = MaterialTheme.shapes.large
		Surface(modifier = Modifier.fillMaxWidth().testTag("copy-resource:${endpoint.connectionBinding}"), shape = large, color = resourceColors, content = {
			if (resource?.loading == true) {
				Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
					CircularProgressIndicator(Modifier.size(18.dp))
					Text(AppStrings.ui_loading_remaining_resources, modifier = Modifier.padding(start = 10.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
				}
			} else {
				if (resource?.error != null) {
					Column(modifier = Modifier.padding(14.dp)) {
						Text(AppStrings.ui_failed_to_load_destination, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.error)
						Text(resource.error, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
						// Retry reports the endpoint rather than a destination, and it stays
						// disabled while busy.
						TextButton(onRetry@{ onRetry(endpoint) }, enabled = !busy) {
							Text(AppStrings.ui_retry)
						}
					}
				} else {
					// When nothing is addable, one line shows the name and the already-selected
					// count; that count prefers the load's protectedRemovableDirectories and
					// otherwise counts candidates marked AlreadySelected.
					if (addable.isEmpty()) {
						Text("$resourceName · ${resource?.protectedRemovableDirectories ?: destinations.count { item -> item.unavailableReason == CopyDestinationUnavailableReason.AlreadySelected }} ${AppStrings.ui_already_selected}", modifier = Modifier.padding(14.dp), style = MaterialTheme.typography.labelMedium)
					} else {
						Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
							Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically) {
								// With 2 of 5 destinations selected this reads "name · 2/5"; with
								// none selected it shows just the name.
								Text(if (selectedDestinations > 0) "$resourceName · $selectedDestinations/${destinations.size}" else resourceName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
								IconButton({ browseDestination?.let(onBrowse) }, modifier = Modifier.size(44.dp).testTag("copy-resource-browse:${endpoint.connectionBinding}"), enabled = !busy && browseDestination != null) {
									Icon(Icons.Default.FolderOpen, contentDescription = AppStrings.ui_open, tint = MaterialTheme.colorScheme.primary)
								}
								// The click passes the whole addable list, selected or not, and
								// the callback decides what toggling it means.
								TriStateCheckbox(resourceSelection, onClick@{ onToggleResource(addable) }, modifier = Modifier.size(44.dp).testTag("copy-resource-toggle:${endpoint.connectionBinding}"), enabled = selectable)
							}
							// Every destination of the endpoint gets a row, accepted and
							// unavailable ones included; only the row checkbox's enabled state
							// differs.
							destinations.forEachIndexed loop1@{ index, destination ->
								val selectedDestination = selected.any { it.directory.sameLocation(destination.directory) }
								// A destination is primary when it shares a location with the
								// load's first destination; without a record or with an empty
								// destination list it is never primary.
								val primaryDestination = resource?.destinations?.firstOrNull()?.directory?.sameLocation(destination.directory) == true
								val destinationColors = when {
									selectedDestination -> MaterialTheme.colorScheme.secondaryContainer
									else -> MaterialTheme.colorScheme.surface
								}
								val large = MaterialTheme.shapes.large
								Surface(modifier = Modifier.fillMaxWidth().testTag("copy-destination:${destination.id}"), shape = large, color = destinationColors, content = {
									Row(modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
										Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
											Text(destination.displayName, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
											Text(destination.directory.connectionLocalization, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
											FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
												Text(AppStrings.ui_remote_directory_marker, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
												if (primaryDestination) {
													Text(AppStrings.ui_primary_copy_destination, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
												}
											}
										}
										// The checkbox toggles one destination; it is disabled
										// while busy or when the destination has any unavailable
										// reason, even if it is already selected.
										Checkbox(checked = selectedDestination, onCheckedChange = onCheckedChange@{ onToggle(destination) }, enabled = !busy && destination.unavailableReason == null, modifier = Modifier.testTag("copy-destination-toggle:${destination.id}"))
									}
								})
								// Dividers go only between rows, never after the last one.
								if (index != destinations.lastIndex) {
									HorizontalDivider()
								}
							}
							// Elvis binds tighter than !=, so the chosen count as a whole is
							// compared with zero; a count of 2 adds a footer of "2" followed by
							// the already-selected label.
							if (resource?.protectedRemovableDirectories ?: destinations.count { item -> item.unavailableReason == CopyDestinationUnavailableReason.AlreadySelected } != 0) {
								val alreadyDestinations = resource?.protectedRemovableDirectories ?: destinations.count { item -> item.unavailableReason == CopyDestinationUnavailableReason.AlreadySelected }
								Text("$alreadyDestinations ${AppStrings.ui_already_selected}", modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
							}
						}
					}
				}
			}
		})
	}
