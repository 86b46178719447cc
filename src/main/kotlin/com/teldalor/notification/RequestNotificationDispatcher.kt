package com.teldalor.notification

/**
 * Posts and withdraws the notifications of requests from other devices.
 */
object RequestNotificationDispatcher {
    @Volatile
    var isAppInForeground: Boolean = false
        private set

    fun setAppInForeground(foreground: Boolean) {
        isAppInForeground = foreground
    }
}
