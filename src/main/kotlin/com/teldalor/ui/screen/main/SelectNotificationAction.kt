/*
 * Handles a long-press style selection. It switches on selection mode with only this notification
 * selected.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.Notification

/** Enters selection mode and selects the current notification. */
internal class SelectNotificationAction(private val isSelectable: Boolean, private val notification: Notification, private val selectionMode: MutableState<Boolean>, private val selectedNotifications: MutableState<Set<Long>>) : () -> Unit {
    override fun invoke() {
        // The action does nothing when selection mode is already on or the row cannot be selected.
        // When it does run, any earlier selection is replaced by this single id.
        if (!selectionMode.value && isSelectable) {
            selectionMode.value = true
            selectedNotifications.value = setOf(notification.id)
        }
    }
}
