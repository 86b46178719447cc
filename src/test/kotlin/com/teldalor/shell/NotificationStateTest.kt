/*
 * Checks that a failed file open becomes exactly one unread error notification shown in the
 * banner, and that a WARNING log adds none. It also checks that this notification survives
 * stopKoin and initKoin on the same data folder. After the restart, the test marks it read, unread
 * and all read, and then deletes it.
 */
package com.teldalor.shell

import com.teldalor.FreshAppData
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.di.initKoin
import com.teldalor.notification.ErrorLogReporter
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.NotificationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import java.io.File
import java.util.logging.Logger

class NotificationStateTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun aReportedErrorBecomesANotificationThatCanBeReadAndDeleted() {
        ErrorLogReporter.attach(KoinPlatform.getKoin().get<NotificationState>())
        // The file is never created, so opening it fails and the reported error names its path.
        val missing = File(System.getProperty("teldalor.data.dir"), "missing.txt")
        KoinPlatform.getKoin().get<HomeState>().openFile(missing.toFileSimpleInfo())
        Logger.getLogger("com.teldalor.test").warning("only a warning")

        val state = KoinPlatform.getKoin().get<NotificationState>()
        // single() also proves the warning below added no notification of its own.
        val error = state.notifications.single()
        assertTrue(error.title.contains(missing.path))
        assertTrue(!error.isRead && error.shouldShowInBanner())

        // Kept across a restart, then marked read and deleted.
        stopKoin()
        initKoin()
        val restarted = KoinPlatform.getKoin().get<NotificationState>()
        assertEquals(error.id, restarted.notifications.single().id)
        restarted.markAsRead(error.id)
        assertTrue(restarted.notifications.single().isRead)
        // Marked unread again so that markAllAsRead has something to change.
        restarted.markAsUnread(error.id)
        restarted.markAllAsRead()
        assertTrue(restarted.notifications.single().isRead)
        restarted.delete(error.id)
        assertTrue(restarted.notifications.isEmpty())
    }
}
