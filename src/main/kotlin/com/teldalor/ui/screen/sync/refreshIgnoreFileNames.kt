/*
 * Recomputes the ignore-file names offered for the current sync source and the selection kept
 * among them. It compares the source with the stored previous snapshot and clears selection state
 * on a change. It then records the new snapshot and asks SyncState to discover the names.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.service.network.StorageReference
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncState
import kotlinx.serialization.json.Json

internal suspend fun refreshIgnoreFileNames(
    ignoreFileNames: List<String>,
    syncState: SyncState,
    previousSourceType: MutableState<SyncEndpointType?>,
    previousSourceRef: MutableState<String>,
    previousSourcePath: MutableState<String>,
    sourceType: MutableState<SyncEndpointType>,
    sourceRef: MutableState<String>,
    sourcePath: MutableState<String>,
    ignoreFileSelection: MutableState<String>,
    ignoreFileDraftSelection: MutableState<String>,
    availableIgnoreFileNames: MutableState<List<String>>,
    showIgnoreFileSelection: MutableState<Boolean>,
    useIgnoreFiles: MutableState<Boolean>,
    sourceReferenceJson: MutableState<String?>
) {
    val sourceChanged = syncSourceChanged(
        previousSourceType.value,
        previousSourceRef.value,
        previousSourcePath.value,
        sourceType.value,
        sourceRef.value,
        sourcePath.value
    )
    // This list is later handed to retainAvailableIgnoreFileSelection; a source change empties it
    // first so names from the old source are not passed on.
    var availableIgnoreFileNameList = ignoreFileNames
    if (sourceChanged) {
        // A different source invalidates the previous selection and discovered names
        availableIgnoreFileNameList = emptyList()
        ignoreFileSelection.value = encodeIgnoreFileSelection(emptyList())
        ignoreFileDraftSelection.value = encodeIgnoreFileSelection(emptyList())
        availableIgnoreFileNames.value = emptyList()
        showIgnoreFileSelection.value = false
    }
    // The snapshot is updated before the early returns, so the next call compares against this
    // source even when discovery is skipped or fails.
    previousSourceType.value = sourceType.value
    previousSourceRef.value = sourceRef.value
    previousSourcePath.value = sourcePath.value

    // Discovery needs a non-blank path in every case and a non-blank ref for any non-Local type; a
    // Local source with a blank ref still proceeds.
    if (!useIgnoreFiles.value || sourcePath.value.isBlank() || (sourceType.value != SyncEndpointType.Local && sourceRef.value.isBlank())) {
        availableIgnoreFileNames.value = emptyList()
        showIgnoreFileSelection.value = false
        return
    }
    val discoverType = sourceType.value
    val discoverRef = sourceRef.value
    val discoverPath = sourcePath.value
    val sourceReference = sourceReferenceJson.value?.let {
        Json.decodeFromString(StorageReference.serializer(), it)
    }
    // On failure the offered names are cleared and the selection strings are left unchanged.
    val discoveredIgnoreFileNames = syncState.discoverSourceIgnoreFileNames(discoverType, discoverRef, discoverPath, sourceReference).getOrElse {
        availableIgnoreFileNames.value = emptyList()
        showIgnoreFileSelection.value = false
        return
    }
    availableIgnoreFileNames.value = discoveredIgnoreFileNames
    // Selection and draft receive the same encoded value, so both start out in agreement.
    val selection = retainAvailableIgnoreFileSelection(availableIgnoreFileNameList, discoveredIgnoreFileNames)
    val encodedSelection = encodeIgnoreFileSelection(selection)
    ignoreFileSelection.value = encodedSelection
    ignoreFileDraftSelection.value = encodedSelection
}
