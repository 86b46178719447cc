/*
 * Carries a request id, its kind, and the id and display name of its device.
 */
package com.teldalor.ui.notification

import com.teldalor.notification.RequestNotificationKind

internal data class RequestNotificationInfo(
    val requestId: String,
    val kind: RequestNotificationKind,
    val deviceId: String,
    val deviceName: String
)
