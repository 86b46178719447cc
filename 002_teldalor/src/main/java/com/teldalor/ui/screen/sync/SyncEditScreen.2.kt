/*
 * Holds helper members of the sync edit screen route: shaping endpoint option lists, resolving
 * endpoint labels, guarded opening of the source and target path pickers, and the top bar and
 * snackbar host. Each path-picker opener checks its endpoint state and reports problems through
 * the shared SnackbarHostState. Otherwise it seeds the picker's starting path and sets a
 * MutableState flag that the composable UI reads to show the picker.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

class SyncEditScreen(private val editingTaskId: String? = null) : AppScreenRoute {

    // Puts a saved non-local endpoint that is missing from the current options at the front of the list.
    private fun withSavedEndpoint(
        deviceNameById: Map<String, String>,
        type: SyncEndpointType,
        options: List<SyncEndpoint>,
        currentRef: String
    ): List<SyncEndpoint> {
        // Local endpoints carry no ref, and a blank ref has nothing to restore, so the list comes
        // back unchanged.
        if (type == SyncEndpointType.Local || currentRef.isBlank()) return options
        // Prepending a ref that is already offered would list it twice.
        if (options.any { it.ref == currentRef }) return options
        // Example: options [A, B] with currentRef "x" gives [saved "x", A, B]. The added entry is
        // flagged saved and available.
        return listOf(
            SyncEndpoint(
                type = type,
                label = savedEndpointLabel(deviceNameById, type, currentRef),
                ref = currentRef,
                saved = true,
                available = true
            )
        ) + options
    }

    // Label of the chosen endpoint; falls back to the saved label when the ref is not among the options.
    private fun selectedRefLabel(
        deviceNameById: Map<String, String>,
        type: SyncEndpointType,
        ref: String,
        options: List<SyncEndpoint>
    ): String {
        // Local always gets the fixed local label, whatever the ref holds.
        if (type == SyncEndpointType.Local) return AppStrings.ui_local
        // A ref missing from the options but not blank gets its saved label. A blank ref that
        // matches no option yields an empty string.
        return options.firstOrNull { it.ref == ref }?.label
            ?: if (ref.isNotBlank()) savedEndpointLabel(deviceNameById, type, ref) else ""
    }

    private fun openSourcePathSelector(
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        snackbarHostState: SnackbarHostState,
        sourcePath: MutableState<String>,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>
    ) {
        // Local sources skip this check because they need no ref. The missing-endpoint message
        // takes precedence over the unavailable-disk one.
        if (sourceType.value != SyncEndpointType.Local && sourceRef.value.isBlank()) {
            // The snackbar is shown from a launched coroutine, so this plain function returns at
            // once.
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_please_select_source_endpoint_first)
            }
            return
        }
        if (sourceSelectorDesk == null) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_source_endpoint_unavailable_path_cannot_selected)
            }
            return
        }
        // A blank path starts the picker at the disk's pathSeparator. It is set before the flag so
        // the picker opens on this value.
        selectedSourcePath.value = sourcePath.value.ifBlank { sourceSelectorDesk.pathSeparator }
        showSourcePathSelector.value = true
    }

    /**
     * Mirrors openSourcePathSelector over the target states, with its own target-specific
     * messages.
     */
    private fun openTargetPathSelector(
        coroutineScope: CoroutineScope,
        targetSelectorDesk: DiskBase?,
        targetType: MutableState<SyncEndpointType>,
        targetRef: MutableState<String>,
        snackbarHostState: SnackbarHostState,
        targetPath: MutableState<String>,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>
    ) {
        // As for the source, only a non-local target needs a ref before a path can be chosen.
        if (targetType.value != SyncEndpointType.Local && targetRef.value.isBlank()) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_please_select_target_endpoint_first)
            }
            return
        }
        if (targetSelectorDesk == null) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_target_endpoint_unavailable_path_cannot_selected)
            }
            return
        }
        // Falls back to this target disk's own separator, which may differ from the source disk's.
        selectedTargetPath.value = targetPath.value.ifBlank { targetSelectorDesk.pathSeparator }
        showTargetPathSelector.value = true
    }

    @Composable
    private fun TopBar(editingTask: SyncTask?, navigator: AppNavigator) {
        // A null editingTask selects the add title, and any task selects the edit title.
        TopAppBar(
            title = { Text(if (editingTask == null) AppStrings.ui_add_sync else AppStrings.ui_edit_sync) },
            navigationIcon = {
                IconButton(onClick = remember(navigator) { { navigator.pop() } }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.ui_back)
                }
            }
        )
    }

    @Composable
    private fun SyncSnackbarHost(snackbarHostState: SnackbarHostState) {
        // Renders snackbars posted to the same state the path-picker openers write to.
        SnackbarHost(hostState = snackbarHostState)
    }
}
