/*
 * Keeps the selected sync source ref consistent with the source type and the options now
 * available, writing to the ref state only when a correction is needed.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncTask

fun syncSourceRef(
    sourceOptions: List<SyncEndpoint>,
    editingTask: SyncTask?,
    sourceTypeState: MutableState<SyncEndpointType>,
    sourceRefState: MutableState<String>,
) {
    // A Local source carries no ref, so the ref is cleared whatever the options hold.
    if (sourceTypeState.value == SyncEndpointType.Local) {
        sourceRefState.value = ""
        return
    }

    val stillExists = sourceOptions.any { option ->
        option.ref == sourceRefState.value
    }
    if (stillExists) {
        return
    }

    // Keep the edited task's own source even when it is missing from the options.
    val edited = editingTask
    // True only when a task is being edited and both its source type and ref equal the current
    // selections; a null editingTask gives false.
    val editedSame = edited?.let { task ->
        sourceTypeState.value == task.sourceType
    } == true && edited?.let { task ->
        sourceRefState.value == task.sourceRef
    } == true
    if (editedSame) {
        return
    }

    // Fallback: options [A, B] with a stale ref X select A; no options leave an empty string.
    sourceRefState.value = sourceOptions.firstOrNull()?.ref.orEmpty()
}
