package com.teldalor.notification

import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermissionProvider
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.utils.SettingsUtils
import strings.AppStrings

/**
 * At startup, posts one reminder notification when some permission is missing, until the user
 * has opened or deleted that reminder. Administrator rights count as missing only when the user
 * asked for them at startup (Permission settings).
 */
object StartupPermissionReminderCoordinator {
    private const val HANDLED_KEY = "settings.permission.reminderHandled"
    private const val REQUEST_ID = "permission_reminder"

    suspend fun checkAtStartup(notificationState: NotificationState, rootStartupRequestEnabled: Boolean) {
        if (SettingsUtils.getBoolean(HANDLED_KEY, false)) return
        val missing = PlatformPermissionProvider.permissions().filter {
            (it.id != "root" || rootStartupRequestEnabled) &&
                PlatformPermissionProvider.status(it) in setOf(PermissionStatus.Denied, PermissionStatus.NotDetermined)
        }
        if (missing.isEmpty()) return
        RequestNotificationDispatcher.post(
            notificationState,
            RequestNotificationFactory.permissionReminder(
                id = RequestNotificationDispatcher.nextId(),
                requestId = REQUEST_ID,
                title = AppStrings.permission_reminder_title,
                text = AppStrings.permission_reminder_text_arg0.format(missing.joinToString { it.title }),
            ),
        )
    }

    fun markReminderHandled() {
        SettingsUtils.putBoolean(HANDLED_KEY, true)
    }
}
