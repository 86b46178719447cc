/*
 * Detects a long press inside a pointer-input scope. It waits for a first touch and treats a lift
 * within the platform long-press timeout as an ordinary tap. Otherwise it passes the item lists
 * and expansion states to handleLongPress. It then follows the same pointer until it lifts and
 * starts a delayed reset of the click-suppression flag through resetSuppressClick.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.device.Device
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.share.Share
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.awaitLongPressGesture(
    scope: CoroutineScope,
    onSelectDesk: (FileProtocol, DiskBase) -> Unit,
    suppressResetJob: MutableState<Job?>,
    suppressClick: MutableState<Boolean>,
    deskType: DiskBase,
    deviceItems: List<Device>,
    shareItems: List<Share>,
    connectedNetworkItems: List<Network>,
    lastDeskType: MutableState<DiskBase>,
    expanded: MutableState<Boolean>,
    expandedDevice: MutableState<Boolean>,
    expandedShare: MutableState<Boolean>,
    expandedNetwork: MutableState<Boolean>,
) {
    // The Initial pass with requireUnconsumed false lets this see the touch before child handlers
    // do, even if they already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // If the timeout elapses before awaitUp returns, the block is cancelled and null comes back,
    // which means the finger is still down.
    val upBeforeLongPress = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        awaitUp(down)
    }
    // A lift before the timeout is a normal tap, left to the regular click handling.
    if (upBeforeLongPress != null) return
    // Reached only when the press has lasted the full long-press timeout.
    handleLongPress(
        onSelectDesk = onSelectDesk,
        suppressResetJob = suppressResetJob,
        suppressClick = suppressClick,
        deskType = deskType,
        deviceItems = deviceItems,
        shareItems = shareItems,
        connectedNetworkItems = connectedNetworkItems,
        lastDeskType = lastDeskType,
        expanded = expanded,
        expandedDevice = expandedDevice,
        expandedShare = expandedShare,
        expandedNetwork = expandedNetwork
    )
    var change = down
    while (change.pressed) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Events without the original pointer id are skipped, so the loop ends only when that
        // finger lifts and the reset below starts after release.
        change = event.changes.firstOrNull { it.id == down.id } ?: continue
        if (change.changedToUpIgnoreConsumed()) break
    }
    // Keep clicks suppressed briefly after release so the long press doesn't also trigger a click
    suppressResetJob.value?.cancel()
    // Cancelling any earlier job first keeps only the newest timer running, so an older timer
    // cannot clear the flag early.
    suppressResetJob.value = scope.launch {
        suppressClick.resetSuppressClick()
    }
}
