package com.teldalor

import com.teldalor.notification.RequestNotificationDispatcher

/**
 * The returned function forwards each foreground flag to the dispatcher.
 */
private fun proForegroundHandler(
    dispatcher: RequestNotificationDispatcher,
): (Boolean) -> Unit = dispatcher::setAppInForeground
