/*
 * Shows one peer's message thread and keeps it in step with DeviceState. The screen holds its
 * list, load flags, retry set, send flag and draft in remembered MutableState holders and hands
 * those holders to suspend helpers that fill them. Two effects drive loading. One runs when the
 * chosen endpoint changes: it opens the conversation if there is an endpoint, then does the first
 * load. The other runs on each deviceMessageRevision value to refresh. reloadMessages fetches the
 * newest page and reverses it so the list runs oldest to newest, and MessageRow renders each
 * entry.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.extensions.timestampToYMDHM
import com.teldalor.service.message.DeviceMessageDirection
import com.teldalor.service.message.DeviceMessageEndpointIdentity
import com.teldalor.service.message.DeviceMessageStatus
import com.teldalor.service.message.DeviceStoredMessage
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * The conversation with [peerDeviceId]: pages of 50 messages (older ones on demand), a draft to
 * send over [preferredEndpoint] (else the peer's first endpoint), retry of a failed message and
 * delete after a snackbar confirmation. The conversation is closed when the screen leaves.
 */
class DeviceMessageScreen(
    val peerDeviceId: String,
    val displayName: String,
    val preferredEndpoint: DeviceMessageEndpointIdentity?,
) : AppScreenRoute {
    /**
     * Each piece of screen state is its own remembered MutableState so helpers can take the holder
     * and write to it; none of it outlives the screen leaving the composition.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val deviceState = koinInject<DeviceState>()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        val listState = rememberLazyListState()
        val messages = remember { mutableStateOf<List<DeviceStoredMessage>>(emptyList()) }
        // Starts true so the empty text is not shown before the first load ends.
        val loadingMessages = remember { mutableStateOf(true) }
        val messageLoadError = remember { mutableStateOf<Throwable?>(null) }
        // Set from the size of the newest page; while true the list starts with the load-more
        // button.
        val hasOlderMessages = remember { mutableStateOf(false) }
        val loadingOlder = remember { mutableStateOf(false) }
        // Ids of failed messages whose retry is running; only those rows get a disabled retry
        // button.
        val retryingMessageIds = remember { mutableStateOf<Set<String>>(emptySet()) }
        // Set true on a send click and handed to sendAndReportDeviceMessage; while true the send
        // button is disabled and reads as sending.
        val sending = remember { mutableStateOf(false) }
        val draft = remember { mutableStateOf("") }
        // Each new value restarts the refresh effect, so the thread reloads whenever DeviceState
        // changes this counter.
        val revision by deviceState.deviceMessageRevision.collectAsState()
        // Recomputed on every recomposition. Without preferredEndpoint, the peer's endpoints are
        // sorted by transport name, then by connectionId, so the pick does not depend on the order
        // deviceMessageEndpoints returns. Example: transports named B and A give A; two A
        // endpoints fall back to the smaller connectionId. With no endpoint, messages still load
        // but sending stays disabled.
        val activeEndpoint = preferredEndpoint ?: deviceState.deviceMessageEndpoints()
            .filter { it.peerDeviceId == peerDeviceId }
            .sortedWith(compareBy({ it.transport.name }, { it.connectionId }))
            .firstOrNull()

        // Keyed on activeEndpoint: a change cancels the running effect and starts a new one, which
        // reopens the conversation on the new endpoint before loading; with no endpoint only the
        // load runs.
        LaunchedEffect(activeEndpoint) {
            activeEndpoint?.let { openDeviceConversation(deviceState, it) }
            reloadMessagesFirstLoad(deviceState, listState, messages, loadingMessages, messageLoadError, hasOlderMessages)
        }
        // Like every LaunchedEffect, this also starts on first composition, not only on later
        // revision changes.
        LaunchedEffect(revision) {
            reloadMessagesRefresh(deviceState, listState, messages, loadingMessages, messageLoadError, hasOlderMessages)
        }
        // Keyed on Unit, so it is set up once; its dispose part runs when the screen leaves the
        // composition.
        DisposableEffect(Unit) { CloseConversationOnDispose(deviceState, this@DeviceMessageScreen) }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(displayName) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.cd_back)
                        }
                    },
                    actions = {
                        IconButton(onClick = { scope.launch { confirmDeleteConversation(snackbarHostState, deviceState, navigator) } }) {
                            Icon(Icons.Filled.Delete, contentDescription = AppStrings.ui_delete_conversation)
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // weight(1f) lets the list take the height left above the draft row.
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = listState) {
                    // Keyed as "older" so the button keeps its identity across reloads.
                    if (hasOlderMessages.value) {
                        item(key = "older") {
                            // Setting loadingOlder before launching disables the button at once.
                            // hasOlderMessages is only true after a full page, so first() has a
                            // message to use as the anchor: the oldest one shown, since the list
                            // runs oldest first.
                            TextButton(
                                enabled = !loadingOlder.value,
                                onClick = {
                                    loadingOlder.value = true
                                    scope.launch { loadOlderMessages(deviceState, messages.value.first(), messages, hasOlderMessages, loadingOlder) }
                                },
                            ) { Text(AppStrings.ui_load_more) }
                        }
                    }
                    // Shown only after loading ends; a load error replaces the empty text through
                    // deviceMessageFailureText.
                    if (!loadingMessages.value && messages.value.isEmpty()) {
                        item(key = "empty") {
                            Text(messageLoadError.value?.deviceMessageFailureText() ?: AppStrings.ui_no_messages, modifier = Modifier.padding(16.dp))
                        }
                    }
                    // Taken once, so the key lambda and the row content index the same list.
                    val items = messages.value
                    // messageId keys keep rows stable when older pages are added in front;
                    // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                    items(items.size, key = { items[it].messageId }, contentType = MessageContentType(items)) { index ->
                        val message = items[index]
                        // retrying is derived from the shared id set, so a running retry disables
                        // only its own row's button.
                        MessageRow(
                            message,
                            retrying = message.messageId in retryingMessageIds.value,
                            onRetry = RetryDeviceMessageClick(activeEndpoint, message, scope, retryingMessageIds, deviceState, snackbarHostState),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The test tag lets UI tests find the draft field.
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        placeholder = { Text(AppStrings.ui_type_a_message) },
                        modifier = Modifier.weight(1f).testTag("message-draft"),
                    )
                    // Enabling needs an endpoint, non-blank text and no send running. The click
                    // reads activeEndpoint again to get a non-null value and sets sending before
                    // launching, so a second tap cannot start another send.
                    Button(
                        enabled = activeEndpoint != null && draft.value.isNotBlank() && !sending.value,
                        onClick = {
                            val endpoint = activeEndpoint ?: return@Button
                            sending.value = true
                            scope.launch { sendAndReportDeviceMessage(deviceState, endpoint, draft.value, snackbarHostState, sending, draft) }
                        },
                    ) { Text(if (sending.value) AppStrings.ui_sending else AppStrings.ui_send) }
                }
            }
        }
    }

    /**
     * Loads the newest page (50) of the conversation; on the first load the list scrolls to the
     * newest message. A failure is kept in [messageLoadError].
     */
    internal suspend fun reloadMessages(
        deviceState: DeviceState,
        listState: LazyListState,
        messages: MutableState<List<DeviceStoredMessage>>,
        loadingMessages: MutableState<Boolean>,
        messageLoadError: MutableState<Throwable?>,
        hasOlderMessages: MutableState<Boolean>,
        firstLoad: Boolean,
    ) {
        // runCatching keeps a failed load from escaping the calling effect. Only onSuccess writes
        // messages, so on failure the list keeps what it showed before.
        runCatching { deviceState.loadOlderDeviceMessages(peerDeviceId, Long.MAX_VALUE, Long.MAX_VALUE, 50L) }
            .onSuccess { page ->
                messages.value = page.asReversed()
                // Only a full page of exactly 50 shows load-more. Example: 50 messages back shows
                // the button, 49 hide it.
                hasOlderMessages.value = page.size.toLong() == 50L
                // Cleared on success, so an earlier error no longer replaces the empty text.
                messageLoadError.value = null
            }
            .onFailure { messageLoadError.value = it }
        // Reached after success and failure alike, so the empty or error text can appear.
        loadingMessages.value = false
        // Only the first load jumps to the newest message; refreshes leave the scroll position as
        // it is.
        if (firstLoad && messages.value.isNotEmpty()) listState.scrollToItem(messages.value.lastIndex)
    }
}

/** One message: its text, when it was sent and, for an outgoing one, its status (retry when failed). */
@Composable
private fun MessageRow(message: DeviceStoredMessage, retrying: Boolean, onRetry: () -> Unit) {
    // Outgoing messages add their status to the time line and can get a retry button; incoming
    // ones show only the time.
    val outgoing = message.direction == DeviceMessageDirection.Outgoing
    // trailingContent is null unless the message is outgoing and Failed, so other rows have no
    // trailing slot. The retry button is disabled while that message's retry runs.
    ListItem(
        headlineContent = { Text(message.body) },
        supportingContent = {
            Text(
                if (!outgoing) message.sentAtMillis.timestampToYMDHM()
                else "${message.sentAtMillis.timestampToYMDHM()} · ${message.status.text()}",
            )
        },
        trailingContent = if (outgoing && message.status == DeviceMessageStatus.Failed) {
            { TextButton(onClick = onRetry, enabled = !retrying) { Text(AppStrings.ui_retry) } }
        } else null,
    )
}

/**
 * An expression when over the enum must cover every status, so a new status fails to compile until
 * it gets a label here.
 */
private fun DeviceMessageStatus.text() = when (this) {
    DeviceMessageStatus.Sending -> AppStrings.ui_sending
    DeviceMessageStatus.Sent -> AppStrings.ui_sent
    DeviceMessageStatus.Failed -> AppStrings.ui_failed
    DeviceMessageStatus.Received -> AppStrings.ui_received
}

/** The text shown when a message could not be sent or loaded. */
fun Throwable.deviceMessageFailureText(): String =
    AppStrings.device_message_send_failed_arg0.format(message ?: javaClass.simpleName)
