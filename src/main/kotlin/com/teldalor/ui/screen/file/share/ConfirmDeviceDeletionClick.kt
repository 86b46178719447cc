/*
 * Adapts the single-device deletion flow to a plain no-argument callback. Each invoke launches a
 * coroutine in the given scope and runs a new ConfirmDeviceDeletionAction inside it, with every
 * constructor value forwarded.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.deviceReceiveShare.SelectAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmDeviceDeletionClick(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val device: SelectAll,
    private val database: TeldaLorDatabase,
    private val devices: MutableState<List<SelectAll>>,
    private val selectedDeviceIds: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // invoke is not suspend, so the suspending action has to run in a launched coroutine, and
        // the click returns before the action finishes.
        scope.launch {
            ConfirmDeviceDeletionAction(
                snackbarHostState = snackbarHostState,
                device = device,
                database = database,
                devices = devices,
                selectedDeviceIds = selectedDeviceIds,
                selectionMode = selectionMode
            )()
        }
    }
}
