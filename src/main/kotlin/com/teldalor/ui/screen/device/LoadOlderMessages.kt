/*
 * Puts a page of older peer messages in front of the shown list and updates the paging and loading
 * flags.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState

import com.teldalor.service.message.DeviceStoredMessage
import com.teldalor.ui.state.main.DeviceState

/** Loads the next page of older messages before [oldest]. */
internal suspend fun DeviceMessageScreen.loadOlderMessages(
    deviceState: DeviceState,
    oldest: DeviceStoredMessage,
    messages: MutableState<List<DeviceStoredMessage>>,
    hasOlderMessages: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>,
) {
    val older = deviceState.loadOlderDeviceMessages(peerDeviceId, oldest.sentAtMillis, oldest.localId, 50L)
    messages.value = older.asReversed() + messages.value
    // Only a full page of 50 keeps paging on; for example, 37 returned messages set
    // hasOlderMessages to false.
    hasOlderMessages.value = older.size.toLong() == 50L
    loadingOlder.value = false
}
