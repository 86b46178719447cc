/*
 * Does the same for the target side: it makes the selected target ref fit the target type and the
 * current target options, rewriting the state only when needed.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncTask

fun syncTargetRef(
    targetOptions: List<SyncEndpoint>,
    editingTask: SyncTask?,
    targetTypeState: MutableState<SyncEndpointType>,
    targetRefState: MutableState<String>,
) {
    // Local targets take no ref, so it is blanked before any option check.
    if (targetTypeState.value == SyncEndpointType.Local) {
        targetRefState.value = ""
        return
    }

    val stillExists = targetOptions.any { option ->
        option.ref == targetRefState.value
    }
    if (stillExists) {
        return
    }

    // Keep the edited task's own target even when it is missing from the options.
    val edited = editingTask
    // Matches only when an edited task exists and the current target type and ref both equal its
    // own.
    val editedSame = edited?.let { task ->
        targetTypeState.value == task.targetType
    } == true && edited?.let { task ->
        targetRefState.value == task.targetRef
    } == true
    if (editedSame) {
        return
    }

    // A stale ref falls back to the first option's ref, or to an empty string when the list is
    // empty.
    targetRefState.value = targetOptions.firstOrNull()?.ref.orEmpty()
}
