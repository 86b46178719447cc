/*
 * Chooses the source reference for a sync endpoint form: local endpoints get none, and otherwise
 * the current choice is kept if it is still offered or is the edited task's saved source.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncTask

internal fun applyDefaultSourceRef(
    sourceOptions: List<SyncEndpoint>,
    editingTask: SyncTask?,
    sourceType: MutableState<SyncEndpointType>,
    sourceRef: MutableState<String>,
) {
    // A local endpoint is not picked from the options.
    if (sourceType.value == SyncEndpointType.Local) {
        sourceRef.value = ""
    } else if (sourceOptions.any { it.ref == sourceRef.value }) {
        return
    } else if (editingTask != null &&
        sourceType.value == editingTask.sourceType &&
        sourceRef.value == editingTask.sourceRef
    ) {
        // Keep the edited task's saved source even if it is not among the current options.
        return
    } else {
        // Otherwise the first option is used, or an empty reference when there are no options.
        sourceRef.value = sourceOptions.firstOrNull()?.ref.orEmpty()
    }
}
