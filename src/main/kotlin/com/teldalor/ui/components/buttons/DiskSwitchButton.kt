/*
 * Draws a chip, or an icon button in small mode, that shows the active disk and opens a dropdown
 * for switching to the local disk or to one of the given devices, shares or connected networks,
 * each group in its own submenu. A tap toggles the menu, while a long press switches straight back
 * to the disk that was active before the current one, if that disk is still in the lists. A
 * LaunchedEffect records the prior disk each time deskType changes, and the long-press path reads
 * it through resolvePreviousDesk. Tap and long press share the suppressClick flag: the long press
 * sets it so that toggleMenu swallows the click that can follow on release, and a delayed job
 * clears it if no click arrives.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowRight
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.data.main.device.Device
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.share.Share
import com.teldalor.data.main.share.ShareProtocol
import com.teldalor.extensions.icon
import strings.AppStrings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Renders nothing when all three lists are empty, so there is no switcher when only the local disk
 * exists. Each selection passes onSelectDesk the protocol of the item's group together with the
 * item itself, then closes the top menu.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DiskSwitchButton(
    deskType: DiskBase,
    deviceItems: List<Device>,
    shareItems: List<Share>,
    connectedNetworkItems: List<Network>,
    isSmallMode: Boolean = false,
    onSelectDesk: (FileProtocol, DiskBase) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // expanded controls the top menu; the next three flags open each group's submenu independently
    // of it.
    val expanded = remember { mutableStateOf(false) }
    val expandedDevice = remember { mutableStateOf(false) }
    val expandedShare = remember { mutableStateOf(false) }
    val expandedNetwork = remember { mutableStateOf(false) }
    // Each map uses the same string key as the matching menu item id, so onSelect can turn a
    // tapped id back into its item; with duplicate keys associateBy keeps the last item.
    val deviceMap = remember(deviceItems) { deviceItems.associateBy { it.id } }
    // A share is identified by protocol plus id, as in isSameDesk, so two shares with equal ids
    // but different protocols still get distinct keys.
    val shareMap = remember(shareItems) { shareItems.associateBy { "${it.protocol}:${it.id}" } }
    val networkMap = remember(connectedNetworkItems) { connectedNetworkItems.associateBy { it.protocolId } }
    // Keyed on the list instance, so the menu model is rebuilt only when a new list is passed in,
    // not on every recomposition.
    val deviceMenuUiState = remember(deviceItems) {
        DiskSwitchMenuUiState(
            title = AppStrings.ui_equipment,
            items = deviceItems.map { item ->
                DiskSwitchMenuItemUiState(
                    id = item.id,
                    title = item.name,
                )
            },
        )
    }
    val shareMenuUiState = remember(shareItems) {
        DiskSwitchMenuUiState(
            title = AppStrings.ui_share,
            items = shareItems.map { item ->
                DiskSwitchMenuItemUiState(
                    id = "${item.protocol}:${item.id}",
                    title = item.name,
                )
            },
        )
    }
    val networkMenuUiState = remember(connectedNetworkItems) {
        DiskSwitchMenuUiState(
            title = AppStrings.ui_network,
            items = connectedNetworkItems.map { item ->
                DiskSwitchMenuItemUiState(
                    id = item.protocolId,
                    title = item.name,
                )
            },
        )
    }
    // Stays null until deskType first changes, so a long press before any switch does nothing.
    val lastDeskType = remember { mutableStateOf<DiskBase?>(null) }
    val currentDeskType = remember { mutableStateOf(deskType) }

    // True between a long press and the next tap; toggleMenu consumes it so that tap does not open
    // the menu.
    val suppressClick = remember { mutableStateOf(false) }
    val suppressResetJob = remember { mutableStateOf<Job?>(null) }

    // Runs after each new deskType and shifts the old current value into lastDeskType. For
    // example, switching A to B gives last = A, and B to C gives last = B, so repeated long
    // presses alternate between two disks. The check uses equality, not isSameDesk.
    LaunchedEffect(deskType) {
        if (currentDeskType.value != deskType) {
            lastDeskType.value = currentDeskType.value
            currentDeskType.value = deskType
        }
    }

    // The modifier is keyed on lastDeskType, deskType, the three lists and onSelectDesk, so the
    // gesture block restarts whenever any of them changes. Without these keys the coroutine would
    // keep the lists and desk captured in an earlier composition and could switch back to the wrong desk.
    val longPressModifier = Modifier.pointerInput(
        lastDeskType.value,
        deskType,
        deviceItems,
        shareItems,
        connectedNetworkItems,
        onSelectDesk,
    ) {
        awaitEachGesture {
            // requireUnconsumed = false lets this handler see the down even if the button's own
            // click handling has already consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Null when the pointer lifts or is cancelled before the long-press timeout, which
            // ends this gesture and leaves an ordinary tap to the button.
            awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
            // Called while the finger is still down, so the switch happens at the long-press
            // timeout rather than on release.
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
                expandedNetwork = expandedNetwork,
            )
            // The reset timer starts only after release, so the grace period covers the click that
            // arrives on lift.
            waitForUpOrCancellation()
            // Clears the suppression if no click follows the long press
            suppressResetJob.value = scope.launch {
                // The wait equals the platform long-press timeout; if the flag is still set after
                // that, no click came and it is cleared so the next real tap works.
                delay(viewConfiguration.longPressTimeoutMillis)
                suppressClick.value = false
            }
        }
    }

    if (deviceItems.isNotEmpty() || shareItems.isNotEmpty() || connectedNetworkItems.isNotEmpty())
    {
        // Small mode shows only the disk icon, with the disk name as its content description;
        // otherwise a chip shows the name and an arrow for the menu state.
        if (isSmallMode) {
            val shapes = IconButtonDefaults.shapes()
            FilledIconButton(
                onClick = { toggleMenu(suppressClick, expanded) },
                shapes = shapes,
                modifier = longPressModifier,
            ) {
                Icon(
                    imageVector = deskIcon(deskType),
                    contentDescription = deskType.name
                )
            }
        } else {
            FilterChip(
                onClick = { toggleMenu(suppressClick, expanded) },
                label = {
                    if (deskType is Share) {
                        // Shares with the System protocol show their bare name; every other share
                        // name is passed through the ui_share_arg0 format string.
                        if (deskType.protocol == ShareProtocol.System) {
                            Text(deskType.name)
                        } else {
                            Text(AppStrings.ui_share_arg0.format(deskType.name))
                        }
                    } else {
                        Text(deskType.name)
                    }
                },
                selected = true,
                modifier = longPressModifier,
                trailingIcon = {
                    Icon(
                        imageVector = if (expanded.value) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
                        contentDescription = null
                    )
                },
                border = null,
            )
        }

        // The top menu opens below whichever button was drawn, since both lie in the same parent.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            // Local is always offered first and is passed as a new Local instance with no lookup.
            DropdownMenuItem(
                text = { Text(AppStrings.ui_local) },
                onClick = {
                    onSelectDesk(FileProtocol.Local, Local())
                    expanded.value = false
                }
            )

            if (deviceItems.isNotEmpty()) {
                // Each group row is shown only when its list is non-empty. If the tapped id is no
                // longer in the map, onSelect returns without selecting, and the top menu stays
                // open.
                DeskDeviceMenuButton(
                    expanded = expandedDevice.value,
                    uiState = deviceMenuUiState,
                    onSelect = { itemId ->
                        val item = deviceMap[itemId] ?: return@DeskDeviceMenuButton
                        onSelectDesk(FileProtocol.Device, item)
                        expanded.value = false
                    },
                    onDismissRequest = { expandedDevice.value = it },
                )
            }

            if (shareItems.isNotEmpty()) {
                DeskShareMenuButton(
                    expanded = expandedShare.value,
                    uiState = shareMenuUiState,
                    onSelect = { itemId ->
                        val item = shareMap[itemId] ?: return@DeskShareMenuButton
                        onSelectDesk(FileProtocol.Share, item)
                        expanded.value = false
                    },
                    onDismissRequest = { expandedShare.value = it },
                )
            }

            if (connectedNetworkItems.isNotEmpty()) {
                DeskNetworkMenuButton(
                    expanded = expandedNetwork.value,
                    uiState = networkMenuUiState,
                    onSelect = { itemId ->
                        val item = networkMap[itemId] ?: return@DeskNetworkMenuButton
                        onSelectDesk(FileProtocol.Network, item)
                        expanded.value = false
                    },
                    onDismissRequest = { expandedNetwork.value = it },
                )
            }
        }
    }
}

/**
 * Devices use the icon from their own type; any DiskBase subtype not listed falls back to the
 * folder icon.
 */
private fun deskIcon(deskType: DiskBase) = when (deskType) {
    is Local -> Icons.Default.Folder
    is Device -> deskType.type.icon
    is Share -> Icons.Default.Share
    is Network -> Icons.Default.Language
    else -> Icons.Default.Folder
}

/**
 * Draws one group row that shows the title and the item count, and taps on it call
 * onDismissRequest(true) to open a nested menu anchored in the same Box. Choosing an item calls
 * onSelect first and then closes only this submenu; the top menu is closed by the caller's
 * onSelect.
 */
@Composable
private fun DiskSwitchMenuButton(
    expanded: Boolean,
    uiState: DiskSwitchMenuUiState,
    onSelect: (String) -> Unit,
    onDismissRequest: (Boolean) -> Unit,
) {
    Box(
        modifier = Modifier.wrapContentSize(Alignment.TopStart)
    ) {
        DropdownMenuItem(
            text = { Text(uiState.title) },
            onClick = { onDismissRequest(true) },
            trailingIcon = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Shows the number of items in the group, for example "3" for three connected
                    // devices.
                    Text(uiState.items.size.toString())
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.ArrowRight,
                        contentDescription = null
                    )
                }
            },
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onDismissRequest(false) },
        ) {
            // Items are listed in the order of the list given to the composable.
            uiState.items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.title) },
                    onClick = {
                        onSelect(item.id)
                        onDismissRequest(false)
                    },
                )
            }
        }
    }
}

/**
 * Passes every argument through to DiskSwitchMenuButton unchanged; the share and network variants
 * below do the same.
 */
@Composable
private fun DeskDeviceMenuButton(
    expanded: Boolean,
    uiState: DiskSwitchMenuUiState,
    onSelect: (String) -> Unit,
    onDismissRequest: (Boolean) -> Unit,
) {
    DiskSwitchMenuButton(
        expanded = expanded,
        uiState = uiState,
        onSelect = onSelect,
        onDismissRequest = onDismissRequest,
    )
}

@Composable
private fun DeskShareMenuButton(
    expanded: Boolean,
    uiState: DiskSwitchMenuUiState,
    onSelect: (String) -> Unit,
    onDismissRequest: (Boolean) -> Unit,
) {
    DiskSwitchMenuButton(
        expanded = expanded,
        uiState = uiState,
        onSelect = onSelect,
        onDismissRequest = onDismissRequest,
    )
}

@Composable
fun DeskNetworkMenuButton(
    expanded: Boolean,
    uiState: DiskSwitchMenuUiState,
    onSelect: (String) -> Unit,
    onDismissRequest: (Boolean) -> Unit,
) {
    DiskSwitchMenuButton(
        expanded = expanded,
        uiState = uiState,
        onSelect = onSelect,
        onDismissRequest = onDismissRequest,
    )
}

/**
 * Cancels any pending reset first, so a timer from an earlier long press cannot clear the flag
 * this long press is about to set.
 */
private fun suppressNextClick(
    suppressResetJob: MutableState<Job?>,
    suppressClick: MutableState<Boolean>,
) {
    suppressResetJob.value?.cancel()
    suppressClick.value = true
}

/**
 * Disks of different kinds never match, so a Device and a Share with the same id compare false;
 * Local matches any other Local.
 */
private fun isSameDesk(
    previous: DiskBase,
    current: DiskBase,
): Boolean {
    return when {
        previous is Local && current is Local -> true
        previous is Device && current is Device -> previous.id == current.id
        previous is Share && current is Share -> previous.id == current.id && previous.protocol == current.protocol
        previous is Network && current is Network -> previous.protocolId == current.protocolId
        else -> false
    }
}

/**
 * Returns null when there is no previous disk, when it is the same disk as the current one, or
 * when it is no longer in the current lists. Except for Local, the result is the matching item
 * from the current lists, not the stored object, so the switch uses fresh data.
 */
private fun resolvePreviousDesk(
    deskType: DiskBase,
    deviceItems: List<Device>,
    shareItems: List<Share>,
    connectedNetworkItems: List<Network>,
    lastDeskType: MutableState<DiskBase?>,
): Pair<FileProtocol, DiskBase>? {
    val previous = lastDeskType.value ?: return null
    if (isSameDesk(previous, deskType)) return null
    return when (previous) {
        is Local -> FileProtocol.Local to previous
        is Device -> deviceItems.firstOrNull { it.id == previous.id }?.let { FileProtocol.Device to it }
        is Share -> shareItems.firstOrNull { it.id == previous.id && it.protocol == previous.protocol }?.let {
            FileProtocol.Share to it
        }

        is Network -> connectedNetworkItems.firstOrNull { it.protocolId == previous.protocolId }?.let {
            FileProtocol.Network to it
        }

        else -> null
    }
}

/**
 * Suppression is set before resolving, so even when there is no disk to go back to, the long press
 * still keeps its release click from opening the menu. After a switch all four menus are closed.
 */
private fun handleLongPress(
    onSelectDesk: (FileProtocol, DiskBase) -> Unit,
    suppressResetJob: MutableState<Job?>,
    suppressClick: MutableState<Boolean>,
    deskType: DiskBase,
    deviceItems: List<Device>,
    shareItems: List<Share>,
    connectedNetworkItems: List<Network>,
    lastDeskType: MutableState<DiskBase?>,
    expanded: MutableState<Boolean>,
    expandedDevice: MutableState<Boolean>,
    expandedShare: MutableState<Boolean>,
    expandedNetwork: MutableState<Boolean>,
) {
    suppressNextClick(suppressResetJob, suppressClick)
    val target = resolvePreviousDesk(
        deskType = deskType,
        deviceItems = deviceItems,
        shareItems = shareItems,
        connectedNetworkItems = connectedNetworkItems,
        lastDeskType = lastDeskType,
    ) ?: return
    onSelectDesk(target.first, target.second)
    expanded.value = false
    expandedDevice.value = false
    expandedShare.value = false
    expandedNetwork.value = false
}

/**
 * The first tap after a long press only clears the flag and leaves the menu as it was; later taps
 * toggle it.
 */
private fun toggleMenu(
    suppressClick: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
) {
    if (suppressClick.value) {
        suppressClick.value = false
        return
    }
    expanded.value = !expanded.value
}
