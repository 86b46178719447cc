/*
 * Resolves each file to a copy destination on the target's endpoint, records them all in the
 * selection state, then mirrors them into the screen's added and removed directory lists. Any
 * failure, including a selection result other than Added or AlreadySelected, goes to notify
 * instead, and the resolving flag always ends false.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.CopyDestination
import com.teldalor.ui.state.file.CopyDestinationSelectionResult
import com.teldalor.ui.state.file.CopyDestinationState

import java.util.concurrent.CancellationException

import strings.AppStrings

internal suspend fun selectCopyDestinations(
    screen: CopyDestinationScreen,
    files: List<FileSimpleInfo>,
    target: CopyDestination,
    state: CopyDestinationState,
    notify: (String) -> Unit,
    resolvingDirectory: MutableState<Boolean>
) {
    try {
        // Resolution runs per file in order; if any file throws, nothing is selected.
        val selected = files.mapTo(ArrayList(files.size)) { file ->
            screen.request.resolveDirectory(target.directory.endpoint, file)
        }

        val result = state.selectAll(selected)

        check(
            result == CopyDestinationSelectionResult.Added ||
                result == CopyDestinationSelectionResult.AlreadySelected
        ) {
            AppStrings.copy_destination_invalid_selection
        }

        // A re-added directory leaves the removed list, and addedDirectories keeps at most one
        // entry per location.
        selected.forEach { destination ->
            screen.removedDirectories.removeAll { existing -> existing.sameLocation(destination.directory) }

            if (screen.addedDirectories.none { existing -> existing.directory.sameLocation(destination.directory) }) {
                screen.addedDirectories.add(destination)
            }
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (cause: Exception) {
        notify(cause.message ?: AppStrings.ui_target_unavailable)
    } finally {
        resolvingDirectory.value = false
    }
}
