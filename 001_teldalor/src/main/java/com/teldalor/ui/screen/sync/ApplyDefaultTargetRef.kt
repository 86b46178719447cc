/*
 * Chooses the target reference for a sync endpoint form: local endpoints get none, and otherwise
 * the current choice is kept if it is still offered or is the edited task's saved target.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncTask

internal fun applyDefaultTargetRef(
    targetOptions: List<SyncEndpoint>,
    editingTask: SyncTask?,
    targetType: MutableState<SyncEndpointType>,
    targetRef: MutableState<String>,
) {
    // A local endpoint is not picked from the options.
    if (targetType.value == SyncEndpointType.Local) {
        targetRef.value = ""
    } else if (targetOptions.any { it.ref == targetRef.value }) {
        return
    } else if (editingTask != null &&
        targetType.value == editingTask.targetType &&
        targetRef.value == editingTask.targetRef
    ) {
        // Keep the edited task's saved target even if it is not among the current options.
        return
    } else {
        // Otherwise the first option is used, or an empty reference when there are no options.
        targetRef.value = targetOptions.firstOrNull()?.ref.orEmpty()
    }
}
