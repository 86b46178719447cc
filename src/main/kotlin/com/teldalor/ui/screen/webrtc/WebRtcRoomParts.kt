/*
 * Builds the WebRTC room screens from state the caller owns. Top-level helpers pick the room
 * sources a user may choose (only Other when signed out), the URL and room id shown for a source,
 * and a room row's support text. WebRtcRoomForm adds full-line grid cells and uses those helpers
 * to hide the source selector and the signaling URL cell. The form keeps no state: each edit goes
 * out through a callback and comes back as a new argument. RoomPeerCard derives its label and its
 * single button from the peer's session state.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.DeviceType
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.service.webrtc.controller.core.WebRtcPeer
import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionState
import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionSummary
import com.teldalor.ui.components.fields.PasswordOutlinedTextField
import strings.AppStrings

/** The sources a user may pick: the pro account's Official and CloudFlare rooms only when signed in. */
fun webRtcRoomSourceOptions(loggedIn: Boolean): List<WebRtcRoomSource> =
    if (loggedIn) WebRtcRoomSource.entries else listOf(WebRtcRoomSource.Other)

/** [source] when it may be shown, Other otherwise (after signing out). */
fun resolveWebRtcRoomSource(source: WebRtcRoomSource, loggedIn: Boolean): WebRtcRoomSource =
    if (source in webRtcRoomSourceOptions(loggedIn)) source else WebRtcRoomSource.Other

/** Official rooms use the gateway URL and their own id field; the other sources the typed ones. */
internal fun WebRtcRoomSource.webRtcRoomDisplayedConnectionFields(
    otherWssUrl: String,
    otherRoomId: String,
    officialWssUrl: String,
    officialRoomId: String,
): WebRtcRoomDisplayedConnectionFields =
    if (this == WebRtcRoomSource.Official) {
        // Official shows the official pair and ignores the typed values, so switching to Official
        // and back leaves the typed URL and room id untouched.
        WebRtcRoomDisplayedConnectionFields(officialWssUrl, officialRoomId)
    } else {
        // Every source other than Official, Other included, shares the typed URL and room id.
        WebRtcRoomDisplayedConnectionFields(otherWssUrl, otherRoomId)
    }

/** The signaling URL is shown (and searched) for every source but Official, whose URL is fixed. */
fun webRtcRoomShowsConnectionFields(source: WebRtcRoomSource): Boolean = source != WebRtcRoomSource.Official

/** A selector only when there is a choice. */
fun List<WebRtcRoomSource>.webRtcRoomShowsSourceSelector(): Boolean = size > 1

/** A room row's second line: its signaling URL (not for Official) and the last error, if any. */
fun webRtcRoomListSupportText(source: WebRtcRoomSource, wssUrl: String, lastError: String): String =
    listOfNotNull(wssUrl.takeIf { webRtcRoomShowsConnectionFields(source) }, lastError)
        .filter { it.isNotBlank() }
        .joinToString("\n")

/**
 * The selected segment follows visibleSource, not a click, so a press only shows once the caller
 * passes the new source back in.
 */
@Composable
fun WebRtcRoomSourceSelector(
    visibleSource: WebRtcRoomSource,
    sourceOptions: List<WebRtcRoomSource>,
    onSelect: (WebRtcRoomSource) -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier, so the row always spans the full width.
    SingleChoiceSegmentedButtonRow(modifier = modifier.fillMaxWidth()) {
        // With three options, index 0 gets the leading shape, index 2 the trailing one and index 1
        // square edges, so the buttons read as one joined bar.
        sourceOptions.forEachIndexed { index, source ->
            SegmentedButton(
                selected = source == visibleSource,
                onClick = { onSelect(source) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = sourceOptions.size),
                label = { Text(source.label) },
            )
        }
    }
}

/**
 * The room form's cells, each a full line of the grid: name, source, signaling URL, room id with
 * Generate, and the folding STUN / TURN fields.
 */
internal fun LazyGridScope.WebRtcRoomForm(
    roomName: String,
    onRoomNameChange: (String) -> Unit,
    isRoomNameError: Boolean,
    isRoomNameTooLong: Boolean,
    source: WebRtcRoomSource,
    sourceOptions: List<WebRtcRoomSource>,
    onSourceChange: (WebRtcRoomSource) -> Unit,
    wssUrl: String,
    onWssUrlChange: (String) -> Unit,
    isWssUrlError: Boolean,
    roomId: String,
    onRoomIdChange: (String) -> Unit,
    isRoomIdRequiredError: Boolean,
    isRoomIdInvalid: Boolean,
    onGenerateRoomId: () -> Unit,
    stunUrl: String,
    onStunUrlChange: (String) -> Unit,
    turnUrl: String,
    onTurnUrlChange: (String) -> Unit,
    turnUsername: String,
    onTurnUsernameChange: (String) -> Unit,
    turnPassword: String,
    onTurnPasswordChange: (String) -> Unit,
    isIceTurnExpanded: Boolean,
    onIceTurnExpandedToggle: () -> Unit,
) {
    // maxLineSpan makes this cell fill a whole grid line at any column count, so the form stays
    // one column inside a wider grid.
    item(span = { GridItemSpan(maxLineSpan) }) {
        // isRoomNameError only colours the field, and the too-long text appears only when
        // isRoomNameTooLong is set, so the two flags are independent.
        OutlinedTextField(
            value = roomName,
            onValueChange = onRoomNameChange,
            label = { Text(AppStrings.ui_name) },
            isError = isRoomNameError,
            supportingText = if (isRoomNameTooLong) ({ Text(AppStrings.webrtc_room_name_too_long) }) else null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("webrtc-room-name"),
        )
    }
    // Signed out there is only Other, so a single-segment selector would offer no choice and is
    // left out.
    if (sourceOptions.webRtcRoomShowsSourceSelector()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            WebRtcRoomSourceSelector(visibleSource = source, sourceOptions = sourceOptions, onSelect = onSourceChange)
        }
    }
    // For Official the URL cell is dropped entirely, while the caller keeps wssUrl as is.
    if (webRtcRoomShowsConnectionFields(source)) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            OutlinedTextField(
                value = wssUrl,
                onValueChange = onWssUrlChange,
                label = { Text(AppStrings.webrtc_signaling_url) },
                placeholder = { Text("wss://") },
                isError = isWssUrlError,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("webrtc-room-url"),
            )
        }
    }
    item(span = { GridItemSpan(maxLineSpan) }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the id field all the width the Generate button leaves.
            OutlinedTextField(
                value = roomId,
                onValueChange = onRoomIdChange,
                label = { Text(AppStrings.webrtc_room_id) },
                isError = isRoomIdRequiredError || isRoomIdInvalid,
                supportingText = when {
                    // When both flags are set, the required message wins and the invalid one is
                    // hidden, but the field is red either way.
                    isRoomIdRequiredError -> ({ Text(AppStrings.webrtc_room_id_required) })
                    isRoomIdInvalid -> ({ Text(AppStrings.webrtc_invalid_room_id) })
                    else -> null
                },
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("webrtc-room-id"),
            )
            // Generate only calls onGenerateRoomId, and the new id shows once the caller passes it
            // back as roomId.
            OutlinedButton(onClick = onGenerateRoomId) { Text(AppStrings.ui_generate) }
        }
    }
    item(span = { GridItemSpan(maxLineSpan) }) {
        // The toggle cell is always shown, even when folded, so the STUN / TURN fields can always
        // be opened again.
        TextButton(onClick = onIceTurnExpandedToggle) {
            // The content description is null because the text beside the icon already labels the
            // button.
            Icon(if (isIceTurnExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
            Text(AppStrings.webrtc_stun_turn_servers)
        }
    }
    // Folding removes only the cell, so the four STUN / TURN values the caller holds survive a
    // collapse.
    if (isIceTurnExpanded) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(stunUrl, onStunUrlChange, label = { Text(AppStrings.webrtc_stun_url) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(turnUrl, onTurnUrlChange, label = { Text(AppStrings.webrtc_turn_url) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(turnUsername, onTurnUsernameChange, label = { Text(AppStrings.webrtc_turn_username) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // The TURN password uses the password field, and no singleLine is passed for it
                // here.
                PasswordOutlinedTextField(turnPassword, onTurnPasswordChange, label = { Text(AppStrings.webrtc_turn_password) }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** The name a room peer is listed under. */
internal fun displayName(peer: WebRtcPeer): String = peer.name.ifBlank { peer.id }

/**
 * Returns the peer's stored device type as it is, so a peer card always shows the type the peer
 * reports.
 */
internal fun resolveDeviceType(peer: WebRtcPeer): DeviceType = peer.deviceType

/** A room peer with its session state, and connect or disconnect as that state allows. */
@Composable
internal fun RoomPeerCard(
    peerState: WebRtcPeerSessionSummary,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // Connecting counts as connected, so the button reads Disconnect during setup and can cancel
    // it; InRoom and Failed both offer Connect.
    val connected = peerState.state == WebRtcPeerSessionState.Connecting || peerState.state == WebRtcPeerSessionState.Connected
    // The tag holds the peer id, so each card can be found on its own when one room has several
    // peers.
    Card(modifier = Modifier.fillMaxWidth().testTag("webrtc-peer-${peerState.peer.id}")) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f).padding(16.dp)) {
                Text(displayName(peerState.peer), style = MaterialTheme.typography.titleMedium)
                // listOfNotNull drops a null error, so a peer with no error shows "type · state"
                // and one with an error gets a third part.
                Text(
                    listOfNotNull(resolveDeviceType(peerState.peer).name, peerState.state.label(), peerState.error).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The same connected flag chooses both the callback and the label, so the text always
            // matches the action.
            TextButton(onClick = if (connected) onDisconnect else onConnect) {
                Text(if (connected) AppStrings.webrtc_disconnect else AppStrings.ui_connect)
            }
        }
    }
}

/**
 * The when has a branch for each of the four states, so adding a state to WebRtcPeerSessionState
 * breaks the build until it gets a label here.
 */
private fun WebRtcPeerSessionState.label(): String = when (this) {
    // InRoom means the peer is in the room with no session, so it is shown as not connected.
    WebRtcPeerSessionState.InRoom -> AppStrings.ui_not_connected
    WebRtcPeerSessionState.Connecting -> AppStrings.ui_connecting
    WebRtcPeerSessionState.Connected -> AppStrings.ui_connected
    WebRtcPeerSessionState.Failed -> AppStrings.webrtc_status_failed
}
