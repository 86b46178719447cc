package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.Notification

/** Exits selection mode when the filtered notification list is empty. */
internal fun clearStaleSelection(
    filteredNotifications: List<Notification>,
    selectionMode: MutableState<Boolean>,
    selectedNotifications: MutableState<Set<Long>>,
) {
    // Selection mode stays on while any rows remain; only an empty filtered list resets it,
    // together with the selected ids.
    if (selectionMode.value && filteredNotifications.isEmpty()) {
        selectionMode.value = false
        selectedNotifications.value = emptySet()
    }
}
