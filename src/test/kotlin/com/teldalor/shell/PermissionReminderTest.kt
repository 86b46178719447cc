/*
 * Checks the startup permission reminder. With root requests off nothing is posted, and with them
 * on a reminder appears exactly when the platform reports root as denied. A reminder deleted
 * through the list's action is not posted again by a later startup check. One NotificationState
 * from Koin is used throughout, so each assertion sees the notifications left by the steps before
 * it.
 */
package com.teldalor.shell

import com.teldalor.FreshAppData
import com.teldalor.notification.RequestNotificationDispatcher
import com.teldalor.notification.RequestNotificationFactory
import com.teldalor.notification.StartupPermissionReminderCoordinator
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermissionProvider
import com.teldalor.ui.screen.main.DeleteNotificationAction
import com.teldalor.ui.state.main.NotificationState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform

class PermissionReminderTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun theStartupReminderFollowsTheRootStatusAndStaysGoneOnceDeleted() = runBlocking {
        val state = KoinPlatform.getKoin().get<NotificationState>()
        val root = PlatformPermissionProvider.permissions().first { it.id == "root" }
        // Whether a reminder is expected depends on the machine running the test, so it is
        // computed here rather than assumed.
        val missing = PlatformPermissionProvider.status(root) == PermissionStatus.Denied
        // Without rights asked for at startup there is nothing to remind of.
        StartupPermissionReminderCoordinator.checkAtStartup(state, rootStartupRequestEnabled = false)
        assertTrue(state.notifications.isEmpty())
        StartupPermissionReminderCoordinator.checkAtStartup(state, rootStartupRequestEnabled = true)
        // Compares a Boolean with a Boolean: a reminder must exist when root is denied and must be
        // absent when it is not.
        assertEquals(missing, state.notifications.any { RequestNotificationFactory.isPermissionReminderMetadata(it.metadata) })

        // A reminder deleted from the list is withdrawn by its request id and not posted again.
        val reminder = RequestNotificationFactory.permissionReminder(
            RequestNotificationDispatcher.nextId(), "permission_reminder", "t", "x",
        )
        RequestNotificationDispatcher.post(state, reminder)
        assertEquals(1, state.notifications.count { it.id == reminder.id })
        DeleteNotificationAction(reminder, state).invoke()
        // isEmpty holds even where root is denied, so any reminder posted by the startup check
        // above must be gone at this point too.
        assertTrue(state.notifications.isEmpty())
        StartupPermissionReminderCoordinator.checkAtStartup(state, rootStartupRequestEnabled = true)
        // The same call as before with the flag on, yet after the deletion nothing is posted.
        assertTrue(state.notifications.isEmpty())
    }
}
