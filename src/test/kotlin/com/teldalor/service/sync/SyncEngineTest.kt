/*
 * Runs sync tasks end to end: each test saves a SyncTask through SyncState between two temp
 * folders, starts it now, through a confirmed preview, from the scheduler or as a retry, then
 * waits until it is no longer running. Results are checked through the folder trees and the run
 * record that recordsFor gives first. One test syncs to an Apache FtpServer on the loopback
 * address that is stopped and started again in the middle. The last two tests need no folders:
 * they check the scheduler's next-run times and IgnoreRules matching.
 */
package com.teldalor.service.sync

import com.teldalor.FreshAppData
import com.teldalor.data.main.network.Network
import com.teldalor.ignore.IgnoreRules
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.ui.state.main.SyncNotifyLevel
import com.teldalor.ui.state.main.SyncBidiConflictPolicy
import com.teldalor.ui.state.main.SyncConflictPolicy
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncPreviewAction
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncRunStatus
import com.teldalor.ui.state.main.SyncScheduleType
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.confirmSyncPreview
import com.teldalor.ui.state.main.createSyncPreview
import com.teldalor.ui.state.main.requiresSyncPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import com.teldalor.db.TeldaLorDatabase
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Sync runs through the Koin SyncState, its engine and the TaskState's operation engine, between
 * temp folders (and an FTP server on the loopback address).
 */
class SyncEngineTest {
    @get:Rule
    val app = FreshAppData()

    private val sync get() = KoinPlatform.getKoin().get<SyncState>()
    /**
     * Created anew with each test instance, so every test has its own source and target folders.
     */
    private val source: File = Files.createTempDirectory("sync-source").toFile()
    private val target: File = Files.createTempDirectory("sync-target").toFile()

    /**
     * Returns the written file; the optional time sets the last-modified stamp, which the
     * bidirectional test uses to decide which side is newer.
     */
    private fun File.put(path: String, text: String, modified: Long? = null) = resolve(path).apply {
        parentFile.mkdirs()
        writeText(text)
        modified?.let { setLastModified(it) }
    }

    /** Relative path -> text of every file below this folder, the recycle bin left out. */
    private fun File.tree(): Map<String, String> = walkTopDown().filter { it.isFile }
        .map { it.relativeTo(this).invariantSeparatorsPath to it.readText() }
        .filterNot { it.first.startsWith(SyncEngine.RECYCLE_FOLDER) }.toMap()

    /**
     * Every saved task gets the name "t" and this test's two folders, whatever the given task
     * holds.
     */
    private suspend fun save(task: SyncTask) = sync.createOrUpdateTask(
        task.copy(name = "t", sourcePath = source.path, targetPath = target.path), confirmReverseTasks = true,
    ).getOrThrow()

    /** Waits for the task's run to end and gives its record. */
    private suspend fun finished(taskId: Long): SyncRunRecord = withTimeout(30_000) {
        while (sync.isRunning(taskId)) delay(50)
        sync.recordsFor(taskId).first()
    }

    private suspend fun runNow(task: SyncTask): SyncRunRecord {
        // runNowIfIdle gives a job to join; the !! fails the test when it gives null.
        sync.runNowIfIdle(task.id, false)!!.join()
        return finished(task.id)
    }

    private suspend fun previewAndConfirm(task: SyncTask): SyncRunRecord {
        val preview = sync.createSyncPreview(task.id, false).getOrThrow()
        confirmSyncPreview(sync, preview.token, false).getOrThrow()
        return finished(task.id)
    }

    @Test
    fun mirrorPreviewsThenLeavesTheTargetEqualToTheSourceAndRecyclesWhatItReplaces() = runBlocking {
        source.put("a.txt", "a")
        source.put("dir/b.txt", "b")
        target.put("a.txt", "old")
        target.put("extra/c.txt", "c")
        // A query of the sync tables hears of each write to them.
        val queries = KoinPlatform.getKoin().get<TeldaLorDatabase>().syncQueries
        val changed = mutableSetOf<String>()
        // Listeners are added before any write, so changed collects each sync table written during
        // the test.
        queries.selectTasks().addListener { changed += "task" }
        queries.selectRuns(0).addListener { changed += "run" }
        queries.selectPreview("").addListener { changed += "preview" }
        val task = save(SyncTask(mode = SyncMode.Mirror))
        // A mirror task needs a preview before it runs.
        assertTrue(requiresSyncPreview(sync, task))
        val preview = sync.createSyncPreview(task.id, false).getOrThrow()
        // For this tree the preview must hold exactly these five kinds of action and no other.
        assertEquals(setOf(SyncPreviewAction.Overwrite, SyncPreviewAction.Copy, SyncPreviewAction.CreateDirectory, SyncPreviewAction.Recycle, SyncPreviewAction.HandledWithParent), preview.counts.keys)
        confirmSyncPreview(sync, preview.token, false).getOrThrow()
        val record = finished(task.id)
        assertEquals(SyncRunStatus.Success, record.status)
        assertEquals(source.tree(), target.tree())
        // The replaced "old" a.txt and the extra c.txt end up in the recycle folder.
        assertEquals(setOf("old", "c"), target.resolve(SyncEngine.RECYCLE_FOLDER).walkTopDown().filter { it.isFile }.map { it.readText() }.toSet())
        assertEquals(SyncRunStatus.Success, runNow(task).status)
        // The second run changes nothing: a.txt and dir/b.txt count as unchanged.
        assertEquals(2, sync.recordsFor(task.id).first().unchangedCount)
        assertEquals(setOf("task", "run", "preview"), changed)
    }

    @Test
    fun updateCopiesNewFilesKeepsBothOnAConflictAndLeavesWhatTheIgnoreFileNames() = runBlocking {
        source.put(".syncignore", "*.tmp\n")
        source.put("a.txt", "new")
        source.put("skip.tmp", "x")
        target.put("a.txt", "target")
        target.put("only.txt", "kept")
        assertEquals(listOf(".syncignore"), sync.discoverSourceIgnoreFileNames(SyncEndpointType.Local, "", source.path).getOrThrow())
        val task = save(SyncTask(conflictPolicy = SyncConflictPolicy.Rename, useIgnoreFiles = true, ignoreFileNames = listOf(".syncignore")))
        // Unlike the mirror task above, this task runs with no preview.
        assertFalse(requiresSyncPreview(sync, task))
        runNow(task)
        // skip.tmp is left out by the ignore file, the ignore file itself is copied, the clashing
        // a.txt keeps the target's text with the source's arriving as "a (1).txt", and only.txt
        // stays.
        assertEquals(mapOf(".syncignore" to "*.tmp\n", "a.txt" to "target", "a (1).txt" to "new", "only.txt" to "kept"), target.tree())
    }

    @Test
    fun backupThenCleanMovesTheFilesAndEmptiesTheSource() = runBlocking {
        source.put("a.txt", "a")
        source.put("dir/b.txt", "b")
        val task = save(SyncTask(mode = SyncMode.BackupThenClean))
        assertEquals(SyncRunStatus.Success, runNow(task).status)
        assertEquals(mapOf("a.txt" to "a", "dir/b.txt" to "b"), target.tree())
        // The files are moved, so the source folder ends empty.
        assertTrue(source.list()!!.isEmpty())
    }

    @Test
    fun bidirectionalCarriesChangesBothWaysAndANewerTargetWinsAConflict() = runBlocking {
        source.put("both.txt", "base")
        source.put("gone.txt", "g")
        val task = save(SyncTask(mode = SyncMode.Bidirectional, bidiConflictPolicy = SyncBidiConflictPolicy.Newer, recycleEnabled = false))
        previewAndConfirm(task)
        assertEquals(source.tree(), target.tree())
        val now = System.currentTimeMillis()
        // The source change is stamped 60 s before the target's, so with the Newer policy the
        // target's text wins on both sides.
        source.put("both.txt", "source change", now - 60_000)
        target.put("both.txt", "target change", now)
        target.put("new.txt", "n")
        // A file deleted on the source is expected to be gone from both sides after the run.
        source.resolve("gone.txt").delete()
        assertEquals(SyncRunStatus.Success, runNow(task).status)
        assertEquals(mapOf("both.txt" to "target change", "new.txt" to "n"), source.tree())
        assertEquals(source.tree(), target.tree())
    }

    @Test
    fun deletionsPastTheThresholdWaitAsPendingUntilThePreviewConfirmsThem() = runBlocking {
        source.put("a.txt", "a")
        // With a threshold of 2, the three extra target files below are too many deletions for the
        // run to carry out without a preview.
        val task = save(SyncTask(mode = SyncMode.Mirror, deleteThreshold = 2, recycleEnabled = false))
        previewAndConfirm(task)
        (1..3).forEach { target.put("x$it.txt", "x") }
        val pending = runNow(task)
        assertEquals(SyncRunStatus.Interrupted, pending.status)
        // The run is Interrupted and changes nothing: a.txt and the three extra files are all
        // still there.
        assertEquals(4, target.tree().size)
        assertTrue(requiresSyncPreview(sync, task))
        // Asked with true, the preview refers to the pending run and lists its three deletions.
        val review = sync.createSyncPreview(task.id, true).getOrThrow()
        assertEquals(pending.runId, review.pendingRunId)
        assertEquals(3, review.counts[SyncPreviewAction.Delete]?.count)
        confirmSyncPreview(sync, review.token, false).getOrThrow()
        assertEquals(SyncRunStatus.Success, finished(task.id).status)
        assertEquals(mapOf("a.txt" to "a"), target.tree())
        // Once confirmed, the task no longer needs a preview.
        assertFalse(requiresSyncPreview(sync, task))
    }

    @Test
    fun anIntervalTaskRunsOnItsOwnOnceDue() = runBlocking {
        source.put("a.txt", "a")
        val now = System.currentTimeMillis()
        // Created a minute ago with a 5-minute interval, the task is not due at now but is due at
        // now plus 5 minutes.
        val task = save(SyncTask(scheduleType = SyncScheduleType.Interval, intervalMinutes = 5, createdAt = now - 60_000))
        val scheduler = KoinPlatform.getKoin().get<SyncScheduler>()
        scheduler.tick(now)
        assertFalse(sync.isRunning(task.id))
        scheduler.tick(now + 5 * 60_000)
        assertEquals(SyncRunStatus.Success, finished(task.id).status)
        assertEquals(mapOf("a.txt" to "a"), target.tree())
    }

    @Test
    fun aRunWhoseTargetIsGoneRecordsFailuresThatARetryCarriesOut() = runBlocking {
        source.put("a.txt", "a")
        source.put("b.txt", "b")
        val blocker = target.put("blocked", "a file where the folder should be")
        // The target lies below a regular file, so nothing can be written there until that file is
        // deleted.
        val task = sync.createOrUpdateTask(SyncTask(name = "t", sourcePath = source.path, targetPath = File(blocker, "sub").path, retryCount = 0, notifyLevel = SyncNotifyLevel.FailuresAndConfirmations)).getOrThrow()
        val notifications = KoinPlatform.getKoin().get<NotificationState>()
        val failed = runNow(task)
        assertEquals(SyncRunStatus.Failure, failed.status)
        assertEquals(setOf("a.txt", "b.txt"), sync.failedItemsFor(task.id, failed.runId)!!.map { it.path }.toSet())
        // Exactly one notification for this task, built from the finished-run string with 0 done
        // and 2 failed.
        assertEquals(listOf(AppStrings.sync_run_finished_arg0_arg1.format(0, 2)), notifications.notifications.filter { it.metadata["sync_task_id"] == task.id.toString() }.map { it.text })
        blocker.delete()
        sync.retryFailedItems(task.id, failed.runId)
        val retried = finished(task.id)
        assertEquals(SyncRunStatus.Success, retried.status)
        assertEquals(failed.runId, retried.retryOfRunId)
        assertEquals(mapOf("a.txt" to "a", "b.txt" to "b"), File(blocker, "sub").tree())
        // The successful retry adds no second notification for this task.
        assertEquals(1, notifications.notifications.count { it.metadata["sync_task_id"] == task.id.toString() })
    }

    @Test
    fun aTaskWithANetworkTargetRunsThroughTheStoragesClientAndRetriesWhatFailedWhileItWasAway() = runBlocking {
        val root = Files.createTempDirectory("ftp-root").toFile().apply { resolve("docs").mkdir() }
        val host = InetAddress.getLoopbackAddress().hostAddress
        val users = PropertiesUserManagerFactory().createUserManager()
        users.save(BaseUser().apply { name = "alice"; password = "secret"; homeDirectory = root.path; authorities = listOf(WritePermission()) })
        // Port 0 lets the system choose a port; listener.port is read only after the server has
        // started.
        val listener = ListenerFactory().apply { serverAddress = host; port = 0 }.createListener()
        var server = FtpServerFactory().apply { userManager = users; addListener("default", listener) }.createServer()
        server.start()
        try {
            val entry = KoinPlatform.getKoin().get<NetworkState>()
                .addNetwork(Network(name = "ftp", protocol = "FTP", host = "$host:${listener.port}", username = "alice", password = "secret"), false)
            source.put("a.txt", "a")
            source.put("dir/b.txt", "b")
            val task = sync.createOrUpdateTask(
                SyncTask(name = "t", sourcePath = source.path, targetType = SyncEndpointType.Network, targetRef = entry.network.protocolId, targetPath = "/docs", retryCount = 0),
            ).getOrThrow()
            assertEquals(SyncRunStatus.Success, runNow(task).status)
            assertEquals(mapOf("a.txt" to "a", "dir/b.txt" to "b"), root.resolve("docs").tree())
            // A second run finds both files unchanged on the server.
            assertEquals(2, runNow(task).unchangedCount)

            // The server goes away: the new file is kept as a failure, and a retry carries it out once it is back.
            server.stop()
            source.put("c.txt", "c")
            val failed = runNow(task)
            assertTrue("c.txt" in sync.failedItemsFor(task.id, failed.runId)!!.map { it.path })
            // The new server reuses the same users and the port the first listener got, so the
            // stored host still points at it.
            server = FtpServerFactory().apply {
                userManager = users
                addListener("default", ListenerFactory().apply { serverAddress = host; port = listener.port }.createListener())
            }.createServer()
            server.start()
            sync.retryFailedItems(task.id, failed.runId)
            assertEquals(SyncRunStatus.Success, finished(task.id).status)
            assertEquals("c", root.resolve("docs/c.txt").readText())
        } finally {
            // Stops whichever server the variable holds at the end, the restarted one when the
            // test got that far.
            server.stop()
        }
    }

    @Test
    fun schedulesComeDueAtTheirNextIntervalDayOrWeekday() {
        val zone = ZoneId.of("UTC")
        fun at(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()
        val last = at("2026-03-02T10:00") // a Monday
        // A task with no schedule has no next run.
        assertNull(SyncScheduler.nextRunAt(SyncTask(), last, zone))
        assertEquals(at("2026-03-02T10:15"), SyncScheduler.nextRunAt(SyncTask(scheduleType = SyncScheduleType.Interval, intervalMinutes = 15), last, zone))
        // 09:30 has already passed on Monday, so the next run is Tuesday at 09:30.
        assertEquals(at("2026-03-03T09:30"), SyncScheduler.nextRunAt(SyncTask(scheduleType = SyncScheduleType.Daily, scheduleTimeMinutes = 9 * 60 + 30), last, zone))
        // 18:00 is still ahead on the same day.
        assertEquals(at("2026-03-02T18:00"), SyncScheduler.nextRunAt(SyncTask(scheduleType = SyncScheduleType.Daily, scheduleTimeMinutes = 18 * 60), last, zone))
        // Bit 4 is Friday, since bit 0 (scheduleWeekdays = 1) gives a Monday below.
        val fridays = SyncTask(scheduleType = SyncScheduleType.Weekly, scheduleWeekdays = 1 shl 4, scheduleTimeMinutes = 8 * 60)
        assertEquals(at("2026-03-06T08:00"), SyncScheduler.nextRunAt(fridays, last, zone))
        // Monday at 10:00 is the moment of the last run itself, so the next run falls a week
        // later.
        assertEquals(at("2026-03-09T10:00"), SyncScheduler.nextRunAt(fridays.copy(scheduleWeekdays = 1, scheduleTimeMinutes = 10 * 60), last, zone))
    }

    @Test
    fun ignoreRulesFollowGitignoreMatching() {
        val rules = IgnoreRules(listOf("# comment", "*.log", "!keep.log", "/build/", "docs/**/*.tmp", "cache/"))
        assertTrue(rules.isIgnored("a/b/x.log", false))
        assertFalse(rules.isIgnored("a/keep.log", false))
        assertTrue(rules.isIgnored("build/out.txt", false))
        // The leading '/' ties "build" to the root, so a build folder deeper down is not matched.
        assertFalse(rules.isIgnored("src/build/out.txt", false))
        assertTrue(rules.isIgnored("docs/a/b/c.tmp", false))
        // "**" also matches zero folders, so docs/c.tmp is ignored as well.
        assertTrue(rules.isIgnored("docs/c.tmp", false))
        assertFalse(rules.isIgnored("x.tmp", false))
        assertTrue(rules.isIgnored("deep/cache/f", false))
        // "cache/" matches folders only, and "cache" is checked here as a file.
        assertFalse(rules.isIgnored("cache", false))
        assertTrue(IgnoreRules.isIgnoreFileName(".gitignore"))
        assertFalse(IgnoreRules.isIgnoreFileName("ignore"))
    }
}
