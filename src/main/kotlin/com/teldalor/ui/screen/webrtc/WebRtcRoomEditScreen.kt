/*
 * Shows a form for adding a new WebRTC room or editing an existing one, and saves or tests it from
 * that form. The form values live in saveable state keyed by the room, so the form resets only
 * when a different room is opened. The chosen source is resolved against whether the official
 * gateway is allowed, and from it come the connection fields, a normalized WebRtcRoomInput and the
 * flags that enable saving and testing. An existing Official room first fetches its detail, and it
 * cannot be saved until that fetch succeeds. Save and test run in the screen's coroutine scope and
 * report failures in the snackbar.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.isProAuthenticated
import com.teldalor.data.main.webrtc.WebRtcOfficialGateway
import com.teldalor.data.main.webrtc.WebRtcRoomInput
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.data.main.webrtc.toWebRtcRoomSource
import com.teldalor.service.webrtc.WebRtcRoomConnectionTester
import com.teldalor.service.webrtc.signaling.generateRoomId
import com.teldalor.service.webrtc.signaling.isValidRoomId
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.components.buttons.TestConnectionButton
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.WebRtcRoomState

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

import strings.AppStrings

/**
 * A navigation route whose optional room selects the mode: null opens an empty form for a new
 * room, and a profile opens that room for editing.
 */
class WebRtcRoomEditScreen(
    private val room: WebRtcRoomProfile? = null
) : AppScreenRoute {
    /**
     * This is fixed for the life of the route, so the title and the allowed sources never change
     * while the screen is open.
     */
    private val isEdit = room != null

    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val roomState = koinInject<WebRtcRoomState>()
        val scope = rememberCoroutineScope()
        val connectionTester = remember { WebRtcRoomConnectionTester() }
        val snackbarHostState = remember { SnackbarHostState() }
        // Every new-room screen shares the key "new", so all saveable form state is keyed the same
        // way for them.
        val roomKey = room?.catalogKey ?: "new"
        val canUseOfficialGateway = isProAuthenticated()
        // A new room starts on the Other source, because there is no stored source to use.
        val initialSource = room?.source ?: WebRtcRoomSource.Other

        var name by rememberSaveable(roomKey) { mutableStateOf(room?.name.orEmpty()) }
        // Other and Official keep separate connection fields, so switching the source does not
        // lose what was typed for the other one. Only the fields that match the stored source are
        // prefilled.
        var otherWssUrl by rememberSaveable(roomKey) {
            mutableStateOf(
                if (initialSource == WebRtcRoomSource.Other) room?.wssUrl.orEmpty() else ""
            )
        }
        var otherRoomId by rememberSaveable(roomKey) {
            mutableStateOf(if (initialSource == WebRtcRoomSource.Other) room?.roomId.orEmpty() else "")
        }
        var officialRoomId by rememberSaveable(roomKey) {
            mutableStateOf(if (initialSource == WebRtcRoomSource.Official) room?.roomId.orEmpty() else "")
        }
        // The source is held as its name and turned back into a value by toWebRtcRoomSource
        // further down.
        var sourceName by rememberSaveable(roomKey) { mutableStateOf(initialSource.name) }
        var stunUrl by rememberSaveable(roomKey) { mutableStateOf(room?.stunUrl.orEmpty()) }
        var turnUrl by rememberSaveable(roomKey) { mutableStateOf(room?.turnUrl.orEmpty()) }
        var turnUsername by rememberSaveable(roomKey) { mutableStateOf(room?.turnUsername.orEmpty()) }
        var turnPassword by rememberSaveable(roomKey) { mutableStateOf(room?.turnPassword.orEmpty()) }
        var isIceTurnExpanded by rememberSaveable(roomKey) { mutableStateOf(false) }
        // Unlike the form values, the two in-progress flags use plain remember, so they start as
        // false again when the composition is recreated.
        var isTestingWebSocket by remember { mutableStateOf(false) }
        var isSaving by remember { mutableStateOf(false) }
        // This is true for a new room and for any room that is not Official. It starts false only
        // for an existing Official room, until its detail has loaded.
        var officialDetailReady by rememberSaveable(roomKey) {
            mutableStateOf(room?.source != WebRtcRoomSource.Official)
        }
        // This uses plain remember rather than rememberSaveable, so it matches the fetch below,
        // which runs again whenever the composition is recreated until the detail has loaded.
        var officialDetailLoading by remember(roomKey) {
            mutableStateOf(room?.source == WebRtcRoomSource.Official && !officialDetailReady)
        }

        // resolvedSource, not source, drives validation, the shown fields and the saved input.
        val source = remember(sourceName) { sourceName.toWebRtcRoomSource() }
        val resolvedSource = remember(source, canUseOfficialGateway) {
            resolveWebRtcRoomSource(source, canUseOfficialGateway)
        }
        // An existing room offers only its own source, so the source cannot be changed while
        // editing.
        val sourceOptions = remember(canUseOfficialGateway, isEdit, initialSource) {
            if (isEdit) listOf(initialSource) else webRtcRoomSourceOptions(canUseOfficialGateway)
        }
        // When the gateway is not allowed this is empty, which makes canTest false for an Official
        // source.
        val officialWssUrl = if (canUseOfficialGateway) WebRtcOfficialGateway.websocketUrl() else ""

        // Keep the saved source name in line with the source that is actually usable
        LaunchedEffect(resolvedSource, sourceName) {
            // The check stops a loop: writing sourceName restarts this effect once, and the second
            // run finds the two equal and does nothing.
            if (sourceName != resolvedSource.name) {
                sourceName = resolvedSource.name
            }
        }

        // This runs only for an existing Official room whose detail has not loaded yet and fills
        // the form from the fetched detail, replacing the stored name and ICE/TURN values.
        LaunchedEffect(roomKey) {
            // A new room or a non-Official room has no roomId here, so the effect returns at once.
            val roomId = room?.takeIf { it.source == WebRtcRoomSource.Official }?.roomId
                ?: return@LaunchedEffect
            // officialDetailReady is saveable, so a recreated composition whose detail has already
            // loaded skips the fetch.
            if (officialDetailReady) return@LaunchedEffect
            val officialRoom = roomState.getOfficialRoom(roomId)
            // Loading is cleared on both outcomes, so the grid stops showing progress even when
            // the fetch fails.
            officialDetailLoading = false
            if (officialRoom != null) {
                name = officialRoom.name
                stunUrl = officialRoom.stunUrl
                turnUrl = officialRoom.turnUrl
                turnUsername = officialRoom.turnUsername
                turnPassword = officialRoom.turnPassword
                officialDetailReady = true
            } else {
                // Leaving this false keeps canSave false for an Official room, so a form missing
                // its fetched detail cannot be saved.
                officialDetailReady = false
                snackbarHostState.showLatestSnackbar(
                    AppStrings.ui_failed_load_webrtc_room_arg0.format(
                        AppStrings.ui_operation_failed_please_try_again_later
                    )
                )
            }
        }

        // Both sets of connection values are passed in. The returned wssUrl and roomId are the
        // ones the form shows and the input uses.
        val connectionFields = resolvedSource.webRtcRoomDisplayedConnectionFields(
            otherWssUrl = otherWssUrl,
            otherRoomId = otherRoomId,
            officialWssUrl = officialWssUrl,
            officialRoomId = officialRoomId
        )
        // The input is rebuilt only when one of these keys changes, and normalized() is applied
        // before validation or use.
        val input = remember(
            name,
            connectionFields,
            stunUrl,
            turnUrl,
            turnUsername,
            turnPassword,
            resolvedSource
        ) {
            WebRtcRoomInput(
                name = name,
                wssUrl = connectionFields.wssUrl,
                roomId = connectionFields.roomId,
                stunUrl = stunUrl,
                turnUrl = turnUrl,
                turnUsername = turnUsername,
                turnPassword = turnPassword,
                source = resolvedSource
            ).normalized()
        }
        // The 100-character limit applies only to Official rooms. For example, a 101-character
        // Official name sets both nameIsTooLong and nameError.
        val nameIsTooLong = resolvedSource == WebRtcRoomSource.Official &&
                input.name.length > 100
        val nameError = input.name.isBlank() || nameIsTooLong
        val wssUrlError = resolvedSource == WebRtcRoomSource.Other && input.wssUrl.isBlank()
        val roomIdEmptyError = resolvedSource == WebRtcRoomSource.Other && input.roomId.isBlank()
        // The format is checked only when the ID is not empty, so an empty ID shows the required
        // error and not also the format error.
        val roomIdFormatError = resolvedSource == WebRtcRoomSource.Other && roomIdEmptyError.not() &&
                input.roomId.isValidRoomId().not()
        // Official rooms also need loaded detail. For a new room, and for any room that is not
        // Official, officialDetailReady is already true.
        val canSave = input.canSave() &&
                (resolvedSource != WebRtcRoomSource.Official || officialDetailReady)
        // Official tests use the gateway URL, so they only need that URL to be present. Other
        // tests need the user's WSS URL to be filled in.
        val canTest = if (resolvedSource == WebRtcRoomSource.Official) {
            officialWssUrl.isNotBlank()
        } else {
            wssUrlError.not()
        }

        // isSaving is read through its state delegate inside the lambda, so it does not need to be
        // a remember key to be current.
        val onSaveClick:() -> Unit = remember(
            canSave,
            scope,
            roomState,
            input,
            navigator
        ) {
            {
                // The isSaving check makes a second tap a no-op while a save is still running.
                if (canSave && !isSaving) {
                    isSaving = true
                    scope.launch {
                        try {
                            saveRoom(
                                roomState = roomState,
                                room = room,
                                input = input,
                                navigator = navigator,
                                snackbarHostState = snackbarHostState
                            )
                        } finally {
                            // This runs on success, on failure and on cancellation, so the save
                            // button is never left blocked.
                            isSaving = false
                        }
                    }
                }
            }
        }
        // The testing flag is set and cleared inside testWebSocket through the callback, not here.
        val onTestClick:() -> Unit = remember(canTest, scope, input, connectionTester) {
            {
                if (canTest && !isTestingWebSocket) {
                    scope.launch {
                        testWebSocket(
                            input = input,
                            snackbarHostState = snackbarHostState,
                            isTestingWebSocket = { isTestingWebSocket = it },
                            connectionTester = connectionTester
                        )
                    }
                }
            }
        }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(if (isEdit) AppStrings.ui_edit_room else AppStrings.ui_add_new_room)
                    },
                    navigationIcon = {
                        IconButton(onClick = navigator::pop) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )
            },
            floatingActionButton = {
                Row(
                    modifier = Modifier
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FloatingActionButton(
                        onClick = onSaveClick,
                        content = {
                            Icon(Icons.Filled.Save, contentDescription = AppStrings.ui_save)
                        }
                    )

                    // The button gets the live testing flag so it can show progress while a test
                    // runs.
                    TestConnectionButton(isTestingWebSocket, onTestClick)
                }
            },
            snackbarHost = {
                SnackbarHost(snackbarHostState)
            }
        ) { innerPadding ->
            GridList(
                isLoading = officialDetailLoading,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                horizontalSpacing = 16.dp,
                verticalSpacing = 16.dp,
                bottomPadding = gridListFabPadding,
                content = {
                    WebRtcRoomForm(
                        roomName = name,
                        onRoomNameChange = { name = it },
                        isRoomNameError = nameError,
                        isRoomNameTooLong = nameIsTooLong,
                        source = resolvedSource,
                        sourceOptions = sourceOptions,
                        onSourceChange = { sourceName = it.name },
                        wssUrl = connectionFields.wssUrl,
                        onWssUrlChange = {
                            if (resolvedSource == WebRtcRoomSource.Other) otherWssUrl = it
                        },
                        isWssUrlError = wssUrlError,
                        roomId = connectionFields.roomId,
                        onRoomIdChange = {
                            if (resolvedSource == WebRtcRoomSource.Official) {
                                // Room-ID edits and generated IDs go to the field of the active
                                // source, which keeps the other source's value intact.
                                officialRoomId = it
                            } else {
                                otherRoomId = it
                            }
                        },
                        isRoomIdRequiredError = roomIdEmptyError,
                        isRoomIdInvalid = roomIdFormatError,
                        onGenerateRoomId = {
                            val roomId = generateRoomId()
                            if (resolvedSource == WebRtcRoomSource.Official) {
                                officialRoomId = roomId
                            } else {
                                otherRoomId = roomId
                            }
                        },
                        stunUrl = stunUrl,
                        onStunUrlChange = { stunUrl = it },
                        turnUrl = turnUrl,
                        onTurnUrlChange = { turnUrl = it },
                        turnUsername = turnUsername,
                        onTurnUsernameChange = { turnUsername = it },
                        turnPassword = turnPassword,
                        onTurnPasswordChange = { turnPassword = it },
                        isIceTurnExpanded = isIceTurnExpanded,
                        onIceTurnExpandedToggle = { isIceTurnExpanded = !isIceTurnExpanded }
                    )
                }
            )
        }
    }
}

/**
 * Hands the input and the original room (null for a new room) to the room state. A non-null result
 * counts as success and pops back; a null result shows a failure snackbar and keeps the form open.
 */
private suspend fun saveRoom(
    roomState: WebRtcRoomState,
    room: WebRtcRoomProfile?,
    input: WebRtcRoomInput,
    navigator: AppNavigator,
    snackbarHostState: SnackbarHostState
) {
    val saved = roomState.save(input, room)
    if (saved != null) {
        // After a successful save, the navigator pops back to the rooms list.
        navigator.pop()
    } else {
        snackbarHostState.showLatestSnackbar(
            AppStrings.ui_failed_save_room_arg0.format(
                AppStrings.ui_operation_failed_please_try_again_later
            )
        )
    }
}

/**
 * Runs one connection test on the current input and reports the result in the snackbar.
 */
private suspend fun testWebSocket(
    input: WebRtcRoomInput,
    snackbarHostState: SnackbarHostState,
    isTestingWebSocket: (Boolean) -> Unit,
    connectionTester: WebRtcRoomConnectionTester
) {
    // The flag is set before the test and cleared in finally, so the button shows progress, repeat
    // taps are ignored, and a throwing test does not leave the button on "testing".
    isTestingWebSocket(true)
    // An exception from test still clears the flag in finally, then passes on to the caller, and
    // no snackbar is shown.
    val result = try {
        connectionTester.test(input)
    } finally {
        isTestingWebSocket(false)
    }
    if (result.ok) {
        snackbarHostState.showLatestSnackbar(AppStrings.ui_connection_succeeded)
    } else {
        // The tester's own message is preferred. The generic failure text is used only when the
        // message is null.
        val reason = result.message
            ?: AppStrings.ui_connection_failed_without_reason_arg0.format(
            AppStrings.ui_operation_failed_please_try_again_later
        )
        snackbarHostState.showLatestSnackbar(reason)
    }
}
