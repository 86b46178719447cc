/*
 * Calls the shared message reload routine in first-load mode. It passes the list state and the
 * message, loading, error and paging state through unchanged.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.teldalor.service.message.DeviceStoredMessage
import com.teldalor.ui.state.main.DeviceState

/**
 * The only difference from the refresh variant is that firstLoad is set to true.
 */
internal suspend fun DeviceMessageScreen.reloadMessagesFirstLoad(
    deviceState: DeviceState,
    listState: LazyListState,
    messages: MutableState<List<DeviceStoredMessage>>,
    loadingMessages: MutableState<Boolean>,
    messageLoadError: MutableState<Throwable?>,
    hasOlderMessages: MutableState<Boolean>,
) = reloadMessages(deviceState, listState, messages, loadingMessages, messageLoadError, hasOlderMessages, firstLoad = true)
