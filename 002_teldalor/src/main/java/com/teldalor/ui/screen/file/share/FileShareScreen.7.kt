/*
 * Builds the file sharing screen, where the user checks shared files in a grid and then, in a
 * bottom sheet, picks a share method, options and a target device. Nearly all data lives in the
 * main view model's deviceState and fileShareState, and the screen reads and changes the live
 * checkedFiles collection in place. Local remembered state (the selected link device or socket
 * device, the share type, and the hide and upload flags) records what the sheet's confirm button
 * will do. That button branches on fileShareType, and after a successful branch it clears the
 * checked files and resets the local selection.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.Device
import com.teldalor.service.data.SocketDevice
import com.teldalor.share.shareSystemItems
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareStatus
import com.teldalor.ui.state.file.FileShareType
import kotlinx.coroutines.launch
import strings.AppStrings

/**
 * Navigation route for the file sharing screen; its Content builds the outer Scaffold with the
 * file grid, and while showBottomSheet is true it also shows a modal sheet that holds its own
 * Scaffold for the sharing options.
 */
class FileShareScreen : AppScreenRoute {
    @Composable
    @OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
    override fun Content(modifier: Modifier) {
        // Device and file share state both come from the one main view model, so changes made here
        // are seen by every other screen that reads that view model.
        val mainViewModel = getMainViewModel()
        val deviceState = mainViewModel.deviceState
        val fileShareState = mainViewModel.fileShareState
        // Shared by the sheet and its close button, which awaits hide() so the sheet animates out
        // before it leaves the composition.
        val sheetState = rememberModalBottomSheetState()
        val interactionSource = remember { MutableInteractionSource() }
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // Shown only by the sheet's inner Scaffold, which sits above the page; the outer
        // snackbarHostState belongs to the page Scaffold behind the sheet.
        val sheetSnackbarHostState = remember { SnackbarHostState() }
        // Gates composing the ModalBottomSheet; it is set by the share action, cleared on dismiss,
        // close and successful confirm, and forced false whenever the file list is empty.
        var showBottomSheet by remember { mutableStateOf(false) }

        // Device picked for a link share; tapping the same device again sets it back to null, and
        // it also controls which row expands to show the verification code and the authorization
        // rules.
        var curLinkDevice by remember { mutableStateOf<Device?>(null) }
        // Socket device picked for a direct send; the DEVICE branch of the confirm button needs it
        // to be non-null.
        var curDevice by remember { mutableStateOf<SocketDevice?>(null) }
        // Hide flag passed to both link authorization and direct-device sharing; picking a link
        // device loads it from the stored link share default.
        var isHideFile by remember { mutableStateOf(false) }
        // files is the full shared list and checkedFiles the live, mutable selection; the code
        // below mutates checkedFiles in place with clear, add, addAll and remove rather than
        // replacing it.
        val files = fileShareState.sharedFiles
        val checkedFiles = fileShareState.checkedFiles

        // Decides which branch the confirm button runs; NONE runs no branch, but the reset after
        // the when block still clears the checked files and closes the sheet.
        var fileShareType by remember { mutableStateOf<FileShareType>(FileShareType.NONE) }
        // Upload permission for a link share; after a confirm it decides whether a pending upload
        // request is approved or rejected, and it is reset to false after every confirm that
        // completes.
        var isAllowUpload by remember { mutableStateOf(false) }
        // Index of the highlighted segmented button: 0 selects all files and 1 inverts the
        // selection; the initial -1 matches neither button, so none is highlighted until the user
        // taps one.
        var selectFileType by remember { mutableStateOf(-1) }
        // Remembered once, so the same lambda lives across recompositions; it only captures
        // objects that are themselves remembered or come from the view model, so the captures do
        // not go stale.
        val scopeNegotiation =
            remember {
                { device: SocketDevice, isLink: Boolean ->
                    scope.launch {
                        // The share request is sent first; for a link it is then queued as pending
                        // and a snackbar is shown, which suspends until the snackbar is dismissed.
                        deviceState.share(device)
                        if (isLink) {
                            fileShareState.addPendingLinkShareDevice(device)
                            snackbarHostState.showSnackbar(
                                AppStrings.socket_negotiation_link,
                            )
                        }
                    }
                }
            }

        Scaffold(
            modifier,
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text =
                                AppStrings.file_shared_list_title_label.format(
                                    checkedFiles.size, deviceState.shareDevices.size
                                ),
                        )
                    },
                    colors =
                        TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                        ),
                    actions = {
                        IconButton(
                            {
                                // With no link share devices there is nothing to pick, so a
                                // snackbar is shown and the sheet stays closed.
                                if (deviceState.shareDevices.isEmpty()) {
                                    scope.launch {
                                        snackbarHostState.showSnackbar(
                                            AppStrings.file_share_empty_device_to_link
                                        )
                                    }
                                    // Returns from the click lambda only, so showBottomSheet is
                                    // not set for this tap.
                                    return@IconButton
                                }

                                showBottomSheet = true
                            },
                        ) {
                            Icon(
                                AppIcons.Share,
                                AppStrings.ui_share_complete,
                            )
                        }

                        IconButton(
                            {
                                // Share state is cleared against deviceState before leaving, so
                                // the next visit starts with no leftover selection.
                                fileShareState.clear(deviceState)
                                mainViewModel.navigationState.navigateUp()
                            },
                        ) {
                            Icon(
                                Icons.AutoMirrored.Outlined.ArrowBack,
                                AppStrings.ui_navigate,
                            )
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        ) {
            // With no files only the empty label is composed; the grid and the sheet are skipped
            // for this pass.
            if (files.isEmpty()) {
                AppText(
                    AppStrings.file_shared_empty_label,
                    MaterialTheme.typography.labelSmall,
                )

                // Writing state during composition here closes the sheet if the list empties while
                // the sheet is open, for example after the last file is removed from inside it.
                showBottomSheet = false
                return@Scaffold
            }

            Box(
                Modifier.fillMaxSize().padding(it),
                Alignment.TopStart,
            ) {
                // Fixed at three columns, so ten files take four rows and the last row holds one
                // item.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                ) {
                    // Items are keyed and matched by path, so a checked entry counts as checked
                    // when any checked file has the same path; the third argument is true on even
                    // indices such as 0, 2 and 4; tapping an item goes through handleCheckFile.
                    itemsIndexed(files, key = { _, file -> file.path }) { index, file ->
                        FileShareItemScreen(file, checkedFiles.find { it.path == file.path } != null, index % 2 == 0) { file ->
                            fileShareState.handleCheckFile(file)
                        }
                    }
                }
            }

            // The sheet exists in the composition only while this flag is true; swiping it away
            // goes through onDismissRequest, which clears the flag.
            if (showBottomSheet) {
                ModalBottomSheet(
                    sheetState = sheetState,
                    onDismissRequest = {
                        showBottomSheet = false
                    },
                ) {
                    // The inner Scaffold gives the sheet its own top bar with close, remove and
                    // confirm actions, and its own snackbar host.
                    Scaffold(
                        snackbarHost = { SnackbarHost(hostState = sheetSnackbarHostState) },
                        topBar = {
                            TopAppBar(
                                title = {
                                    AppText(
                                        AppStrings.file_share_device_label,
                                    )
                                },
                                modifier = Modifier.padding(10.dp),
                                navigationIcon = {
                                    IconButton(
                                        {
                                            // hide() suspends until the sheet's hide animation
                                            // ends, and only then is the flag cleared; clearing it
                                            // first would drop the sheet without the animation.
                                            scope.launch {
                                                sheetState.hide()
                                                showBottomSheet = false
                                            }
                                        },
                                    ) {
                                        Icon(
                                            AppIcons.Close,
                                            AppStrings.ui_close,
                                            tint = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                },
                                actions = {
                                    IconButton(
                                        {
                                            // toList() hands requestFileRemoval a snapshot of the
                                            // selection, so the list it gets does not change if
                                            // checkedFiles is changed while the removal runs.
                                            requestFileRemoval(checkedFiles.toList())
                                        },
                                    ) {
                                        Icon(
                                            AppIcons.Remove,
                                            AppStrings.ui_remove,
                                            tint = MaterialTheme.colorScheme.primary,
                                        )
                                    }

                                    Button(
                                        {
                                            // Each branch either finishes its share or returns
                                            // from the button lambda early; an early return skips
                                            // the reset below, so the sheet stays open with the
                                            // same selection and the user can try again.
                                            when (fileShareType) {
                                                FileShareType.NONE -> {}
                                                FileShareType.LINK -> {
                                                    // With no link device picked the press does nothing
                                                    // at all, and the reset below does not run.
                                                    val device = curLinkDevice ?: return@Button
                                                    // Read before removePendingLinkShareDevice runs, so
                                                    // the decision below is based on the state as it was
                                                    // when the button was pressed.
                                                    val hadUploadRequest =
                                                        fileShareState.pendingLinkShareUploadDevices.any { it.id == device.id }
                                                    fileShareState.removePendingLinkShareDevice(device.id)
                                                    // The device gets the sheet's hide and upload flags
                                                    // and a snapshot of the checked files; notifyDevice
                                                    // is false for this call.
                                                    fileShareState.authorizeLinkShareDevice(
                                                        device,
                                                        isHideFile,
                                                        isAllowUpload,
                                                        fileShareState.checkedFiles.toList(),
                                                        notifyDevice = false,
                                                    )
                                                    // Allowing upload always approves, whether or not a
                                                    // request is pending; with upload off, a pending
                                                    // request is rejected and nothing is sent when there
                                                    // was no request.
                                                    if (isAllowUpload) {
                                                        fileShareState.approveLinkShareUploadDevice(device.id)
                                                    } else if (hadUploadRequest) {
                                                        fileShareState.rejectLinkShareUploadDevice(device.id)
                                                    }
                                                    // The saved defaults take the upload flag from
                                                    // the sheet's isAllowUpload toggle. Hide flag and
                                                    // file list also come from this sheet.
                                                    fileShareState.updateLinkShareDefaults(
                                                        isHideFile,
                                                        fileShareState.checkedFiles.toList(),
                                                        isAllowUpload,
                                                    )
                                                }
                                                FileShareType.DEVICE -> {
                                                    // A missing entry in sendFile counts as neither
                                                    // COMPLETED nor WAITING, so a device with no status
                                                    // is shared again; a device already waiting or
                                                    // completed is not.
                                                    if (fileShareState.sendFile[curDevice!!.id] != FileShareStatus.COMPLETED &&
                                                        fileShareState.sendFile[curDevice!!.id] != FileShareStatus.WAITING
                                                    ) {
                                                        deviceState.share(curDevice!!)
                                                    }
                                                    // The hide flag and a snapshot of the checked files
                                                    // are stored under the device id, replacing any
                                                    // earlier entry for that device.
                                                    fileShareState.shareToDevices[curDevice!!.id] =
                                                        Pair(isHideFile, fileShareState.checkedFiles.toList())
                                                }
                                                FileShareType.SYSTEM -> {
                                                    // Both failures below leave the sheet open with the
                                                    // selection intact: an empty resolved list shows one
                                                    // message, and a false result from shareSystemItems
                                                    // shows another.
                                                    val items = resolveSystemShareItems(checkedFiles)
                                                    if (items.isEmpty()) {
                                                        scope.launch {
                                                            snackbarHostState.showSnackbar(AppStrings.file_share_system_empty)
                                                        }
                                                        return@Button
                                                    }
                                                    if (!shareSystemItems(items)) {
                                                        scope.launch {
                                                            snackbarHostState.showSnackbar(AppStrings.file_share_system_fail)
                                                        }
                                                        return@Button
                                                    }
                                                }
                                            }
                                            // Runs only after a branch did not return early; it
                                            // clears the live selection, closes the sheet and
                                            // resets the share type and upload flag, but it leaves
                                            // isHideFile and selectFileType as they are.
                                            fileShareState.checkedFiles.clear()
                                            showBottomSheet = false
                                            curLinkDevice = null
                                            curDevice = null
                                            fileShareType = FileShareType.NONE
                                            isAllowUpload = false
                                        },
                                        colors =
                                            ButtonDefaults.textButtonColors(
                                                containerColor = MaterialTheme.colorScheme.primary,
                                                contentColor = MaterialTheme.colorScheme.secondary,
                                            ),
                                    ) {
                                        // The label reads share only for the system share type;
                                        // every other type, NONE included, shows the complete
                                        // label.
                                        Text(
                                            if (fileShareType == FileShareType.SYSTEM) {
                                                AppStrings.ui_share
                                            } else {
                                                AppStrings.ui_complete
                                            },
                                        )
                                    }
                                },
                            )
                        },
                    ) {
                        // The sheet body scrolls as one column, and the inner Scaffold's padding
                        // is applied after the scroll modifier.
                        Column(
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rememberScrollState())
                                    .padding(it),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // Section: file selection mode
                            Column(
                                Modifier.padding(vertical = 6.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                AppText(
                                    AppStrings.ui_select_item,
                                    MaterialTheme.typography.labelLarge,
                                    modifier = Modifier.padding(horizontal = 10.dp),
                                )

                                // The select all and invert buttons appear only when there are at
                                // least two files, since with one file they add little.
                                if (files.size > 1) {
                                    Column(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 10.dp)
                                            .padding(vertical = 6.dp),
                                        Arrangement.Center,
                                        Alignment.CenterHorizontally,
                                    ) {
                                        SingleChoiceSegmentedButtonRow {
                                            listOf(AppStrings.ui_select_all, AppStrings.ui_counter_election).forEachIndexed { index, label ->
                                                SegmentedButton(
                                                    selectFileType == index,
                                                    {
                                                        // The tapped index is saved first, so that button
                                                        // stays highlighted after the selection changes.
                                                        selectFileType = index
                                                        // 0: select all files
                                                        if (index == 0) {
                                                            // clear() before addAll keeps files from being added
                                                            // twice, so afterwards the selection holds exactly
                                                            // the entries of files in list order.
                                                            fileShareState.checkedFiles.apply {
                                                                clear()
                                                                addAll(files)
                                                            }
                                                        }
                                                        // 1: invert the current selection
                                                        if (index == 1) {
                                                            // Membership is tested with contains, which uses
                                                            // equality and not path; with files A, B and C and
                                                            // only A checked, inverting leaves B and C checked.
                                                            for (file in files) {
                                                                if (checkedFiles.contains(file)) {
                                                                    fileShareState.checkedFiles.remove(file)
                                                                    continue
                                                                }
                                                                fileShareState.checkedFiles.add(file)
                                                            }
                                                        }
                                                    },
                                                    SegmentedButtonDefaults.itemShape(index = index, count = 2),
                                                ) {
                                                    Text(label)
                                                }
                                            }
                                        }
                                    }
                                }

                                Row(
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.Top,
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    // The count reflects checkedFiles at the time of composition
                                    // and recomposes as the live collection changes.
                                    AppText(
                                        AppStrings.file_shared_list_label.format(checkedFiles.size),
                                        modifier = Modifier.padding(horizontal = 6.dp),
                                        style = MaterialTheme.typography.labelMedium,
                                    )

                                    // Sums the size of every checked file before formatting; an
                                    // empty selection sums to zero and is formatted the same way.
                                    AppText(
                                        AppStrings.file_share_quota_label.format(
                                            checkedFiles.sumOf {
                                                it.size
                                            }.formatFileSize(),
                                        ),
                                        modifier = Modifier.padding(horizontal = 6.dp),
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }

                                LazyRow(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 10.dp)
                                        .padding(vertical = 6.dp),
                                ) {
                                    // Keys here are file ids, while the grid keys by path; Compose
                                    // needs each key to be unique within this row.
                                    itemsIndexed(checkedFiles, key = { _, file -> file.id }) { _, file ->
                                        Card(
                                            modifier = Modifier.clip(RoundedCornerShape(8.dp)).padding(horizontal = 6.dp),
                                        ) {
                                            Column(
                                                Modifier.padding(3.dp),
                                            ) {
                                                // Each card shows a 64 dp clipped preview, a remove
                                                // button and the file's name and info.
                                                file.Preview(
                                                    Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                                                )

                                                Box(
                                                    modifier = Modifier.size(48.dp),
                                                    contentAlignment = Alignment.Center,
                                                ) {
                                                    IconButton(
                                                        {
                                                            // Removes just this one file by passing a one-item
                                                            // list to the same removal path the toolbar uses for
                                                            // the whole selection.
                                                            requestFileRemoval(listOf(file))
                                                        },
                                                        Modifier.padding(6.dp).clip(RoundedCornerShape(8.dp)),
                                                    ) {
                                                        Icon(
                                                            AppIcons.Remove,
                                                            AppStrings.ui_remove,
                                                            tint = MaterialTheme.colorScheme.primary,
                                                        )
                                                    }
                                                }

                                                FileInfo(
                                                    file = file,
                                                    nameStyle = MaterialTheme.typography.labelSmall,
                                                    infoStyle = MaterialTheme.typography.labelSmall,
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // Section: share method
                            Column(
                                modifier =
                                    Modifier
                                        .padding(vertical = 6.dp)
                                        .padding(horizontal = 10.dp),
                                verticalArrangement = Arrangement.Top,
                            ) {
                                // The link and system options below set fileShareType to LINK or
                                // SYSTEM; DEVICE is set only by tapping a device in the target
                                // list.
                                AppText(
                                    AppStrings.ui_share_method,
                                    MaterialTheme.typography.labelLarge,
                                )

                                shareLinkMethod().Content {
                                    fileShareType = FileShareType.LINK
                                }
                                shareSystemMethod().Content {
                                    fileShareType = FileShareType.SYSTEM
                                }
                            }

                            // Section: share options
                            Column(
                                modifier =
                                    Modifier
                                        .padding(vertical = 6.dp)
                                        .padding(horizontal = 10.dp),
                                verticalArrangement = Arrangement.Top,
                            ) {
                                AppText(
                                    AppStrings.ui_share_options,
                                    MaterialTheme.typography.labelLarge,
                                )

                                // enable is false for this row; tapping it flips the flag, onOpen
                                // and onClose set it outright, and a check icon shows while it is
                                // on.
                                SettingsItemScreen(
                                    modifier =
                                        Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .clickable { isHideFile = !isHideFile },
                                    title = AppStrings.device_file_hide_title,
                                    enable = false,
                                    onClose = { isHideFile = false },
                                    onOpen = { isHideFile = true },
                                    trailing = {
                                        if (isHideFile) {
                                            Icon(Icons.Default.Done, null)
                                        }
                                    },
                                )

                                // Same pattern as the hide row but with enable set to true; the
                                // flag feeds link authorization, the approve and reject step, and
                                // the saved link defaults.
                                SettingsItemScreen(
                                    modifier =
                                        Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .clickable { isAllowUpload = !isAllowUpload },
                                    title = AppStrings.device_file_allow_upload_title,
                                    enable = true,
                                    onClose = { isAllowUpload = false },
                                    onOpen = { isAllowUpload = true },
                                    trailing = {
                                        if (isAllowUpload) {
                                            Icon(Icons.Default.Done, null)
                                        }
                                    },
                                )
                            }

                            // Section: target selection
                            Column(
                                modifier =
                                    Modifier
                                        .padding(vertical = 6.dp)
                                        .padding(horizontal = 10.dp),
                                verticalArrangement = Arrangement.Top,
                            ) {
                                AppText(
                                    AppStrings.ui_select_item,
                                    modifier = Modifier.padding(horizontal = 10.dp),
                                    style = MaterialTheme.typography.labelLarge,
                                )

                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .verticalScroll(rememberScrollState())
                                        .padding(vertical = 3.dp),
                                    Arrangement.Top,
                                ) {
                                    // Tapping the selected link device clears the selection and
                                    // stops there; any other device is registered as a share
                                    // device, selected, switches the type to LINK and loads the
                                    // saved hide and upload defaults into the sheet's toggles.
                                    val onRequestUserWantShare: (Device) -> Unit =
                                        { device ->
                                            scope.launch {
                                                if (curLinkDevice?.id == device.id) {
                                                    curLinkDevice = null
                                                    return@launch
                                                }

                                                deviceState.addShareDevice(key = device.id, name = device.name, address = device.address)
                                                curLinkDevice = device
                                                fileShareType = FileShareType.LINK
                                                isHideFile = fileShareState.linkShareHideFile.value
                                                isAllowUpload = fileShareState.linkShareAllowUpload.value
                                                // The snackbar is shown last because showSnackbar
                                                // suspends until dismissed; the state changes above
                                                // have already taken effect by then.
                                                snackbarHostState.showSnackbar(AppStrings.socket_negotiation_link)
                                            }
                                        }

                                    // Keying by status and id makes a row compose fresh when its
                                    // status changes, so remembered state inside a row does not
                                    // carry over from the old status.
                                    deviceState.allShareDeviceState().forEachIndexed { index, item ->
                                        key(item.status, item.device.id) {
                                            item.Content(
                                                MaterialTheme.colorScheme.onPrimaryContainer,
                                            ) {
                                                onRequestUserWantShare(it)
                                            }

                                            // Only the selected link device expands to show its
                                            // verification code and the authorization rule text.
                                            AnimatedVisibility(curLinkDevice?.id == item.device.id) {
                                                Column(
                                                    modifier = Modifier.padding(horizontal = 15.dp),
                                                    verticalArrangement = Arrangement.Top,
                                                    horizontalAlignment = Alignment.Start,
                                                ) {
                                                    AppText(
                                                        AppStrings.ui_verification_code.format(item.device.code),
                                                        modifier = Modifier.padding(vertical = 3.dp),
                                                        style = MaterialTheme.typography.labelMedium,
                                                    )

                                                    // The rule text uses the stored link share defaults
                                                    // and the count of visible files, not the sheet's
                                                    // current toggles, so it can differ from what the
                                                    // confirm button will send.
                                                    AppText(
                                                        AppStrings.file_share_link_authorization_rule.format(
                                                            if (fileShareState.linkShareDefaultHideFile) {
                                                                AppStrings.ui_yes
                                                            } else {
                                                                AppStrings.ui_no
                                                            },
                                                            if (fileShareState.linkShareDefaultAllowUpload) {
                                                                AppStrings.ui_yes
                                                            } else {
                                                                AppStrings.ui_no
                                                            },
                                                            fileShareState.getVisibleFiles(files).size,
                                                        ),
                                                        modifier = Modifier.padding(vertical = 3.dp),
                                                        style = MaterialTheme.typography.labelSmall,
                                                    )
                                                }
                                            }

                                            // Shown for any listed device with a pending upload
                                            // request, whether or not it is selected; confirming a
                                            // link share approves or rejects such a request.
                                            AnimatedVisibility(fileShareState.pendingLinkShareUploadDevices.any { it.id == item.device.id }) {
                                                Column(
                                                    modifier = Modifier.padding(horizontal = 15.dp),
                                                    verticalArrangement = Arrangement.Top,
                                                    horizontalAlignment = Alignment.Start,
                                                ) {
                                                    AppText(
                                                        AppStrings.socket_device_link_share_upload_request,
                                                        modifier = Modifier.padding(vertical = 3.dp),
                                                        style = MaterialTheme.typography.labelSmall,
                                                    )
                                                }
                                            }

                                            // The retry button appears only while this device's
                                            // pending link share has no token, and sends the share
                                            // again through scopeNegotiation with isLink set to
                                            // true.
                                            if (fileShareState.pendingLinkShareMissingToken(item.device.id)) {
                                                Button(
                                                    {
                                                        scopeNegotiation(item.device, true)
                                                    },
                                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                                                ) {
                                                    Icon(
                                                        AppIcons.Refresh,
                                                        AppStrings.ui_refresh,
                                                    )

                                                    AppText(
                                                        AppStrings.socket_negotiation_link_retry,
                                                    )
                                                }
                                            }
                                        }

                                        // The divider is left off after the last row; the index is
                                        // compared with shareDeviceCount(), not with the list
                                        // size.
                                        if (index != deviceState.shareDeviceCount() - 1) {
                                            HorizontalDivider()
                                        }
                                    }

                                    // Selection is compared by equality, not by id. The type is
                                    // set to DEVICE only after the link-share check, so a device
                                    // with an existing link share is not selected.
                                    val onRequestSystemWantShare: (SocketDevice) -> Unit =
                                        {
                                            scope.launch {
                                                // Tapping the same socket device again clears the
                                                // selection and leaves fileShareType as it was.
                                                if (curDevice == it) {
                                                    curDevice = null
                                                    return@launch
                                                }

                                                if (deviceState.isLinkShared(it.id)) {
                                                    snackbarHostState.showSnackbar(AppStrings.socket_negotiation_fail_exists)
                                                    return@launch
                                                }

                                                curDevice = it
                                                fileShareType = FileShareType.DEVICE

                                                // A device already COMPLETED or WAITING is selected
                                                // without a new share request; the confirm button
                                                // makes the same status check before sharing.
                                                if (fileShareState.sendFile[it.id] == FileShareStatus.COMPLETED ||
                                                    fileShareState.sendFile[it.id] == FileShareStatus.WAITING
                                                ) {
                                                    return@launch
                                                }

                                                deviceState.share(it)
                                            }
                                        }

                                    // Keyed by signature() and id, so a change in the signature
                                    // makes the row compose fresh.
                                    deviceState.allDeviceState().forEachIndexed { index, item ->
                                        key(item.signature(), item.id) {
                                            item.Content(
                                                MaterialTheme.colorScheme.onPrimaryContainer,
                                            ) {
                                                onRequestSystemWantShare(it)
                                            }
                                        }

                                        // As in the link list, a divider goes between rows but not
                                        // after the last, with deviceCount() as the bound.
                                        if (index != deviceState.deviceCount() - 1) {
                                            HorizontalDivider()
                                        }
                                    }

                                    // With no devices, a refresh prompt is shown in their place at
                                    // 80 percent of the width.
                                    if (deviceState.allDeviceState().isEmpty()) {
                                        RefreshDeviceScreen().Content(Modifier.fillMaxWidth(0.8f).padding(vertical = 6.dp, horizontal = 15.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
