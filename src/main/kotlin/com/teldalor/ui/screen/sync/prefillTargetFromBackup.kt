/*
 * Copies the first destination's type, ref, path and JSON-encoded storage reference into the
 * target fields when backup is on; if the flag is off or the list is empty, every field is left as
 * it was.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.service.network.StorageReference
import com.teldalor.ui.state.main.StorageDestination
import com.teldalor.ui.state.main.SyncEndpointType
import kotlinx.serialization.json.Json

internal fun prefillTargetFromBackup(
    destinations: List<StorageDestination>,
    backup: MutableState<Boolean>,
    targetType: MutableState<SyncEndpointType>,
    targetRef: MutableState<String>,
    targetPath: MutableState<String>,
    targetReferenceJson: MutableState<String?>
) {
    if (!backup.value) {
        return
    }
    val destination = destinations.firstOrNull() ?: return
    targetType.value = destination.type
    targetRef.value = destination.ref
    targetPath.value = destination.path
    // A null storageReference sets targetReferenceJson to null, so an encoded reference from an
    // earlier destination does not stay behind.
    val encodedDestinationReference = destination.storageReference?.let {
        Json.encodeToString(StorageReference.serializer(), it)
    }
    targetReferenceJson.value = encodedDestinationReference
}
