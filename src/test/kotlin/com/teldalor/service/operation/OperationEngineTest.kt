/*
 * Checks OperationEngine rules through TaskState: conflict answers, the failure journal kept
 * across a restart, and clean-up of partial files. Before each test, start points the
 * teldalor.data.dir property at a new temp folder, makes a temp file tree and starts Koin. copy
 * adds a Copy or Move task with path, target and an optional conflict answer, then polls until it
 * reaches SUCCESS or FAILURE. restart stops and starts Koin so TaskState is rebuilt from the task
 * files on disk, and interruptedCopy writes a journal by hand to look like a program that stopped
 * in the middle of a file.
 */
package com.teldalor.service.operation

import com.teldalor.data.StatusEnum
import com.teldalor.di.initKoin
import com.teldalor.ui.state.file.FileOperationType
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import com.teldalor.utils.PathUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The rules under the tasks: conflict handling, the failure journal across a restart, and the
 * clean-up of partial files, through TaskState as Koin gives it.
 */
class OperationEngineTest {
    private lateinit var root: File
    private val taskState get() = KoinPlatform.getKoin().get<TaskState>()
    /**
     * Read on each access, so it follows the data path of the current test.
     */
    private val tasksDir get() = File(PathUtils.getDataPath(), "tasks")

    @Before
    fun start() {
        // The property is set before initKoin, so everything the app writes for this test goes to
        // a new temp folder.
        System.setProperty("teldalor.data.dir", Files.createTempDirectory("teldalor-data").toString())
        root = Files.createTempDirectory("teldalor-files").toFile()
        initKoin()
    }

    @After
    fun stop() {
        stopKoin()
        root.deleteRecursively()
    }

    /**
     * A fresh Koin context gives a new TaskState, which has to read its tasks back from tasksDir,
     * as after a program restart.
     */
    private fun restart() {
        stopKoin()
        initKoin()
    }

    /**
     * The text defaults to the path, so each file has its own content.
     */
    private fun file(path: String, text: String = path): File =
        File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * The target is the folder the source goes into: copy("src/d", "dest", ...) writes dest/d. The
     * "conflict" entry is added only for a non-null answer, for example Replace gives "conflict"
     * to "Replace".
     */
    private fun copy(source: String, target: String, conflict: FileOperationType?, type: TaskType = TaskType.Copy): Task {
        val params = mapOf("path" to File(root, source).path, "target" to File(root, target).path) +
            (conflict?.let { mapOf("conflict" to it.name) } ?: emptyMap())
        val task = taskState.addTask(Task(type = type, status = StatusEnum.LOADING, params = params))
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // The !! fails the test if the task disappears while it runs.
            val now = taskState.getTask(task.key)!!
            if (now.status == StatusEnum.SUCCESS || now.status == StatusEnum.FAILURE) return now
            Thread.sleep(10)
        }
        error("task did not end")
    }

    @Test
    fun conflictRules() {
        // Overwriting a folder merges into it and overwrites clashing files.
        file("src/d/x.txt", "new")
        file("dest/d/x.txt", "old")
        file("dest/d/keep.txt", "keep")
        copy("src/d", "dest", FileOperationType.Replace)
        assertEquals("new", File(root, "dest/d/x.txt").readText())
        assertEquals("keep", File(root, "dest/d/keep.txt").readText())
        // Keeping both numbers the name; a folder keeps its dots.
        file("src/v1.2/a", "A")
        File(root, "dest/v1.2").mkdirs()
        copy("src/v1.2", "dest", FileOperationType.Reserve)
        assertEquals("A", File(root, "dest/v1.2 (1)/a").readText())
        // Overwriting a folder with a file replaces it.
        file("src/e", "file")
        file("dest/e/inner", "dir")
        copy("src/e", "dest", FileOperationType.Replace)
        assertEquals("file", File(root, "dest/e").readText())
        // Skip, and no answer at all, leave the destination alone.
        file("src/s.txt", "new")
        file("dest/s.txt", "old")
        assertEquals(StatusEnum.SUCCESS, copy("src/s.txt", "dest", FileOperationType.Jump).status)
        // A move with no conflict answer, against the s.txt already in dest.
        copy("src/s.txt", "dest", null, TaskType.Move)
        assertEquals("old", File(root, "dest/s.txt").readText())
        assertTrue(File(root, "src/s.txt").exists())
        // A folder is never copied into itself.
        val inside = copy("src/d", "src/d", FileOperationType.Reserve)
        assertEquals(StatusEnum.FAILURE, inside.status)
        assertFalse(File(root, "src/d/d").exists())
    }

    @Test
    fun failureJournalSurvivesRestartAndContinueRetriesOnlyFailures() {
        file("src/d/a.txt", "A")
        file("src/d/b.txt", "B")
        // A folder where b.txt must go makes that one file fail.
        file("dest/d/b.txt/blocker", "x")
        val failed = copy("src/d", "dest", FileOperationType.Replace)
        assertEquals(StatusEnum.FAILURE, failed.status)
        // Only b.txt fails; a.txt was copied.
        assertEquals(1, failed.failureCount())
        // a.txt is edited after the first run so the test can show later that continuing does not
        // copy it again.
        File(root, "dest/d/a.txt").writeText("changed after the first run")

        restart()
        val restored = taskState.getTask(failed.key)!!
        assertEquals(StatusEnum.FAILURE, restored.status)
        // The first item of each failure pair is the source path that failed, here only
        // src/d/b.txt.
        assertEquals(listOf(File(root, "src/d/b.txt").path), taskState.loadFailureDisplayResultsSnapshot(restored).map { it.first })
        assertTrue(taskState.canContinueTask(restored))
        // No partial file is left in the destination after the failed run.
        assertTrue(File(root, "dest/d").list()!!.none { it.endsWith(OperationEngine.PART_SUFFIX) })

        // With the blocking folder gone, b.txt can be written when the task continues.
        File(root, "dest/d/b.txt").deleteRecursively()
        taskState.continueTask(restored)
        while (taskState.getTask(failed.key)!!.status == StatusEnum.LOADING) Thread.sleep(10)
        assertEquals(StatusEnum.SUCCESS, taskState.getTask(failed.key)!!.status)
        assertEquals("B", File(root, "dest/d/b.txt").readText())
        assertEquals("changed after the first run", File(root, "dest/d/a.txt").readText())
    }

    /**
     * Writes the journal a copy leaves when the program ends in the middle of a file.
     */
    private fun interruptedCopy(key: Long, part: File) {
        // The entries go in this order: the header with the task's params, a Creating entry before
        // the file exists, then a Writing entry with the file key read from the written file.
        val journal = OperationJournal(tasksDir)
        journal.writeHeader(OperationRecord(key = key, type = "Copy", status = "LOADING", params = mapOf("path" to File(root, "src").path, "target" to part.parent), protocol = "Local"))
        journal.appendCreated(key, part.path, CreatedState.Creating, null)
        part.parentFile.mkdirs()
        part.writeText("half")
        // The file key ties the journal to this exact file; the test below replaces the file and
        // expects the clean-up to leave it with "ownership_unverified".
        journal.appendCreated(key, part.path, CreatedState.Writing, OperationEngine.fileKeyOf(part.toPath()))
    }

    @Test
    fun interruptedTaskShowsResidualAndCleanupRemovesOnlyItsOwnFiles() {
        val part = File(root, "dest/a.txt" + OperationEngine.PART_SUFFIX)
        interruptedCopy(7, part)
        restart()
        // After the restart the task that was left in LOADING is shown as FAILURE, with its
        // partial file listed as a recovered residual.
        assertEquals(StatusEnum.FAILURE, taskState.getTask(7)!!.status)
        val residual = taskState.residuals.value.getValue(7)
        assertTrue(residual.recovered)
        assertEquals(listOf(part.path), residual.files.map { it.path })
        assertEquals(listOf(7L), taskState.residualNoticeKeys.value)

        // Deleting the task removes its partial file, its residual entry and its 7.json record.
        taskState.requestDeleteTasks(listOf(7))
        while (taskState.getTask(7) != null) Thread.sleep(10)
        assertFalse(part.exists())
        assertTrue(taskState.residuals.value.isEmpty())
        assertFalse(File(tasksDir, "7.json").exists())
    }

    @Test
    fun cleanupFailuresAreReportedAndRecordCanBeDropped() {
        // The partial file was replaced by another file: not ours any more, so it stays.
        val replaced = File(root, "dest/a.txt" + OperationEngine.PART_SUFFIX)
        interruptedCopy(8, replaced)
        val other = file("other", "someone else's")
        // Replacing the partial file gives a file the journal's key no longer matches.
        Files.move(other.toPath(), replaced.toPath(), StandardCopyOption.REPLACE_EXISTING)
        // A journal that cannot be read.
        interruptedCopy(9, File(root, "dest2/b" + OperationEngine.PART_SUFFIX))
        // An extra line that is not JSON makes task 9's journal unreadable.
        File(tasksDir, "9.log").appendText("{not json\n")
        restart()

        taskState.requestDeleteTasks(listOf(8, 9))
        // Waits for both tasks to report a failed clean-up.
        while (taskState.cleanupFailures.value.size < 2) Thread.sleep(10)
        assertEquals(
            setOf(Triple(8L, replaced.path, "ownership_unverified"), Triple(9L, null, "journal_unreadable")),
            taskState.cleanupFailures.value.map { Triple(it.taskKey, it.path, it.reason) }.toSet(),
        )
        assertTrue(replaced.exists())
        // After a failed clean-up both task records are still listed.
        assertEquals(setOf(8L, 9L), taskState.tasks.map { it.key }.toSet())

        // The records are dropped without touching the files: the replaced file keeps its content.
        taskState.directlyDeleteFailedTaskRecords()
        while (taskState.tasks.isNotEmpty()) Thread.sleep(10)
        assertTrue(taskState.cleanupFailures.value.isEmpty())
        assertEquals("someone else's", replaced.readText())
        assertNull(taskState.getTask(8))
    }
}
