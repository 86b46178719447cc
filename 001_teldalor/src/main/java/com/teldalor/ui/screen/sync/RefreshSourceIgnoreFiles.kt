/*
 * Keeps the ignore-file picker state consistent with the current sync source. It first compares
 * the source type, ref and path with the remembered previous values; on any change it clears the
 * selection, draft, available list and picker visibility, then stores the current source as the
 * new previous one. If ignore files are off, the path is blank, or a non-local source has no ref,
 * it clears the list and hides the picker. Otherwise it asks syncState to discover names,
 * publishes them, and rewrites both selection strings from the retained names.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncState

private suspend fun refreshSourceIgnoreFiles(
    ignoreFileNames: List<String>,
    syncState: SyncState,
    previousSourceType: MutableState<SyncEndpointType>,
    previousSourceRef: MutableState<String>,
    previousSourcePath: MutableState<String>,
    sourceType: MutableState<SyncEndpointType>,
    sourceRef: MutableState<String>,
    sourcePath: MutableState<String>,
    ignoreFileSelection: MutableState<String>,
    ignoreFileDraftSelection: MutableState<String>,
    availableIgnoreFileNames: MutableState<List<String>>,
    showIgnoreFileSelection: MutableState<Boolean>,
    useIgnoreFiles: MutableState<Boolean>
) {
    val sourceChanged = syncSourceChanged(
        previousSourceType = previousSourceType.value,
        previousSourceRef = previousSourceRef.value,
        previousSourcePath = previousSourcePath.value,
        nextSourceType = sourceType.value,
        nextSourceRef = sourceRef.value,
        nextSourcePath = sourcePath.value
    )
    // The caller's names are used only while the source stays the same; after a change, no earlier
    // selection carries over.
    var effectiveIgnoreFileNames = ignoreFileNames
    if (sourceChanged) {
        effectiveIgnoreFileNames = emptyList()
        ignoreFileSelection.value = encodeIgnoreFileSelection(effectiveIgnoreFileNames)
        ignoreFileDraftSelection.value = encodeIgnoreFileSelection(effectiveIgnoreFileNames)
        availableIgnoreFileNames.value = emptyList()
        showIgnoreFileSelection.value = false
    }
    // This runs after the comparison and before any early return, so the next call compares
    // against this source even when discovery is skipped or fails.
    previousSourceType.value = sourceType.value
    previousSourceRef.value = sourceRef.value
    previousSourcePath.value = sourcePath.value

    // A local source needs only a path; every other endpoint type also needs a non-blank ref.
    if (!useIgnoreFiles.value || sourcePath.value.isBlank() || (sourceType.value != SyncEndpointType.Local && sourceRef.value.isBlank())) {
        availableIgnoreFileNames.value = emptyList()
        showIgnoreFileSelection.value = false
        return
    }
    val ignoreFileNames = syncState.discoverSourceIgnoreFileNames(
        sourceType = sourceType.value,
        sourceRef = sourceRef.value,
        sourcePath = sourcePath.value
    ).getOrElse {
        // On a discovery failure both selection strings keep their current values; only the list
        // and picker are reset.
        availableIgnoreFileNames.value = emptyList()
        showIgnoreFileSelection.value = false
        return
    }
    availableIgnoreFileNames.value = ignoreFileNames
    val retainedIgnoreFileNames = retainAvailableIgnoreFileSelection(
        selectedIgnoreFileNames = effectiveIgnoreFileNames,
        availableIgnoreFileNames = ignoreFileNames
    )
    // The selection and the draft are both set from the same encoded value, so the dialog starts
    // from what is stored.
    ignoreFileSelection.value = encodeIgnoreFileSelection(retainedIgnoreFileNames)
    ignoreFileDraftSelection.value = encodeIgnoreFileSelection(retainedIgnoreFileNames)
}
