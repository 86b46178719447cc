package com.teldalor.notification

import com.teldalor.ui.state.main.Notification

/**
 * Builds the local notifications of requests and reminders and reads their metadata markers.
 */
object RequestNotificationFactory {
    const val KEY_REQUEST_ID = "request_id"
    const val KEY_REQUEST_KIND = "request_kind"
    const val KEY_DEVICE_ID = "device_id"
    const val KEY_DEVICE_NAME = "device_name"
    private const val KEY_PERMISSION_REMINDER = "permission_reminder"
    private const val KEY_APP_UPDATE_URL = "app_update_url"
    private const val KEY_MESSAGE = "device_message"

    fun isPermissionReminderMetadata(metadata: Map<String, Any?>): Boolean =
        metadata[KEY_PERMISSION_REMINDER] == "true"

    /**
     * The http(s) link of an app-update notification, or null when it carries none.
     */
    fun appUpdateHttpLink(metadata: Map<String, Any?>): String? =
        (metadata[KEY_APP_UPDATE_URL] as? String)
            ?.trim()
            ?.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }

    /**
     * The notification of a request of [kind] from a device; its id follows [requestId].
     */
    fun request(
        id: Long,
        requestId: String,
        kind: RequestNotificationKind,
        deviceId: String,
        deviceName: String,
        title: String,
        text: String,
    ): Notification = Notification(
        id = id,
        title = title,
        text = text,
        metadata = mapOf(
            KEY_REQUEST_ID to requestId,
            KEY_REQUEST_KIND to kind.name,
            KEY_DEVICE_ID to deviceId,
            KEY_DEVICE_NAME to deviceName,
        ),
    )

    /**
     * The reminder that some permissions are missing; tapping it opens Permission settings.
     */
    fun permissionReminder(id: Long, requestId: String, title: String, text: String): Notification = Notification(
        id = id,
        title = title,
        text = text,
        metadata = mapOf(KEY_REQUEST_ID to requestId, KEY_PERMISSION_REMINDER to "true"),
    )

    /**
     * The notification of a message from device [deviceId]; tapping it opens the conversation.
     */
    fun message(id: Long, deviceId: String, deviceName: String, title: String, text: String): Notification = Notification(
        id = id,
        title = title,
        text = text,
        metadata = mapOf(KEY_DEVICE_ID to deviceId, KEY_DEVICE_NAME to deviceName, KEY_MESSAGE to "true"),
    )

    /**
     * The device id and name of a message notification, or null for any other.
     */
    fun messageDevice(metadata: Map<String, Any?>): Pair<String, String>? {
        if (metadata[KEY_MESSAGE] != "true") return null
        val deviceId = metadata[KEY_DEVICE_ID] as? String ?: return null
        return deviceId to (metadata[KEY_DEVICE_NAME] as? String ?: deviceId)
    }
}
