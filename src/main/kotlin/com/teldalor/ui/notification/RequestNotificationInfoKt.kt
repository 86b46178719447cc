/*
 * Builds request info from notification metadata, or null when request_id, request_kind or
 * device_id is absent or the kind name is unknown.
 */
@file:JvmName("RequestNotificationInfoKt")

package com.teldalor.ui.notification

import com.teldalor.notification.RequestNotificationKind
import com.teldalor.ui.state.main.Notification

internal fun Notification.toRequestInfo(): RequestNotificationInfo? {
    val requestId = metadata["request_id"] as String? ?: return null
    val kindName = metadata["request_kind"] as String? ?: return null
    // valueOf throws on an unknown name, and runCatching turns that into null.
    val kind = runCatching { RequestNotificationKind.valueOf(kindName) }.getOrNull()
        ?: return null
    val deviceId = metadata["device_id"] as String? ?: return null
    // Without device_name, the device id doubles as the name.
    val deviceName = metadata["device_name"] as String? ?: deviceId
    return RequestNotificationInfo(
        requestId = requestId,
        kind = kind,
        deviceId = deviceId,
        deviceName = deviceName
    )
}
