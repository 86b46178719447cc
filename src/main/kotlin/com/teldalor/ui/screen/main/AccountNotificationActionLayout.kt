/*
 * Pairs two lists of notification actions, named visible and overflow.
 */
package com.teldalor.ui.screen.main

import com.teldalor.pro.domain.model.NotificationAction

data class AccountNotificationActionLayout(
    val visible: List<NotificationAction>,
    val overflow: List<NotificationAction>,
)
