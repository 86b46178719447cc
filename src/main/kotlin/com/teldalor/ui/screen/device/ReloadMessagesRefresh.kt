/*
 * Calls the shared message reload routine in refresh mode, with firstLoad set to false. It
 * forwards the list state and the message, loading, error and paging state unchanged.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.teldalor.service.message.DeviceStoredMessage
import com.teldalor.ui.state.main.DeviceState

/**
 * It takes the same parameters as the first-load variant.
 */
internal suspend fun DeviceMessageScreen.reloadMessagesRefresh(
    deviceState: DeviceState,
    listState: LazyListState,
    messages: MutableState<List<DeviceStoredMessage>>,
    loadingMessages: MutableState<Boolean>,
    messageLoadError: MutableState<Throwable?>,
    hasOlderMessages: MutableState<Boolean>,
) = reloadMessages(deviceState, listState, messages, loadingMessages, messageLoadError, hasOlderMessages, firstLoad = false)
