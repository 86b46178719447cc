/*
 * Exposes the dispatcher's setAppInForeground as a plain function of the foreground flag.
 */
package com.teldalor

import com.teldalor.notification.RequestNotificationDispatcher

internal fun proForegroundHandler(
    dispatcher: RequestNotificationDispatcher,
): (Boolean) -> Unit = dispatcher::setAppInForeground
