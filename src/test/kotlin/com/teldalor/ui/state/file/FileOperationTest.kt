/*
 * Runs copy, move, delete, rename, drop, system-clipboard paste and multi-destination copy through
 * HomeState, FileState and TaskState, all resolved from Koin, against a new temp folder for each
 * test. Each test first builds files with the file helper and then starts an operation through the
 * state objects. It then polls TaskState with awaitEnd until every task has left LOADING and
 * PAUSE, and only then checks the disk. The conflict tests run the paste on Dispatchers.Default
 * and answer its dialog from the test thread by editing the shared dropOperationState.
 */
package com.teldalor.ui.state.file

import com.teldalor.FreshAppData
import com.teldalor.data.StatusEnum
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import com.teldalor.clipboard.ClipboardFilePasteController
import com.teldalor.clipboard.ClipboardFilePasteFeedbackBus
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import com.teldalor.data.main.Local
import com.teldalor.ui.state.main.NotificationState
import java.nio.file.Files
import kotlin.random.Random

/**
 * The file operations as the program joins them: HomeState's file clipboard and FileState's
 * operations running as tasks in TaskState, on temp folders.
 */
class FileOperationTest {
    /**
     * Temp folder for one test, created in start and deleted in stop; every path the tests build
     * lies below it.
     */
    private lateinit var root: File
    /**
     * These getters look up Koin on every read and hold no instance, so each access gets what the
     * container holds at that moment.
     */
    private val fileState get() = KoinPlatform.getKoin().get<FileState>()
    private val homeState get() = KoinPlatform.getKoin().get<HomeState>()
    private val taskState get() = KoinPlatform.getKoin().get<TaskState>()

    @get:Rule
    val app = FreshAppData()

    @Before
    fun start() {
        // A new prefixed temp directory per test keeps one test from seeing files left by another.
        root = Files.createTempDirectory("teldalor-files").toFile()
    }

    @After
    fun stop() {
        // Removes everything the test created or copied, including the dest folders.
        root.deleteRecursively()
    }

    /**
     * Creates the parent folders first so nested paths such as src/dir/b.txt work, then writes the
     * text. By default the content is the relative path itself, so tests that only need the file
     * to exist can leave the text out.
     */
    private fun file(path: String, text: String = path): File =
        File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Polls every 10 ms for up to 20 seconds. A task counts as ended only once it exists and its
     * status is neither LOADING nor PAUSE, so a missing or paused task keeps the loop waiting. On
     * timeout, error throws with the key.
     */
    private fun awaitEnd(key: Long): Task {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val task = taskState.getTask(key)
            if (task != null && task.status != StatusEnum.LOADING && task.status != StatusEnum.PAUSE) return task
            Thread.sleep(10)
        }
        error("task $key did not end")
    }

    /**
     * Waits on each task present in TaskState at the moment of the call and returns the ended
     * tasks; tasks added later are not waited on.
     */
    private fun awaitAllEnded() = taskState.tasks.map { awaitEnd(it.key) }

    @Test
    fun copyPastesMarkedItemsIntoFolder() = runBlocking {
        file("src/a.txt", "A")
        file("src/dir/b.txt", "B")
        File(root, "dest").mkdirs()
        // Marks a file and a folder by appending to the checked list; copyFile then takes both as
        // the copy clipboard.
        homeState.checkedFileSimpleInfo += listOf(File(root, "src/a.txt"), File(root, "src/dir")).map { it.toFileSimpleInfo() }
        homeState.copyFile()
        // copyFile turns paste mode on; the last asserts show that a paste turns it off again and
        // empties the checked list.
        assertTrue(homeState.isPasteCopyFile.value)
        homeState.pasteCopyFile(File(root, "dest").toFileSimpleInfo())
        val ended = awaitAllEnded()
        // One task per marked item, so the file and the folder give two SUCCESS tasks.
        assertEquals(listOf(StatusEnum.SUCCESS, StatusEnum.SUCCESS), ended.map { it.status })
        assertEquals("A", File(root, "dest/a.txt").readText())
        assertEquals("B", File(root, "dest/dir/b.txt").readText())
        // A copy leaves its source in place, unlike the move test below.
        assertTrue(File(root, "src/a.txt").exists())
        assertFalse(homeState.isPasteCopyFile.value)
        assertTrue(homeState.checkedFileSimpleInfo.isEmpty())
    }

    @Test
    fun movePastesMarkedItemIntoFolder() = runBlocking {
        file("src/dir/b.txt", "B")
        File(root, "dest").mkdirs()
        homeState.markItemToMove(File(root, "src/dir").toFileSimpleInfo())
        // pasteMoveFile takes the destination as a path string, while pasteCopyFile takes a
        // FileSimpleInfo.
        homeState.pasteMoveFile(File(root, "dest").path)
        assertEquals(StatusEnum.SUCCESS, awaitAllEnded().single().status)
        assertEquals("B", File(root, "dest/dir/b.txt").readText())
        assertFalse(File(root, "src/dir").exists())
    }

    @Test
    fun deleteRunsAsTaskAndRemovesTree() {
        file("gone/x/y.txt")
        val item = File(root, "gone").toFileSimpleInfo()
        // deleteFile receives a Task built here with LOADING status and the path in params,
        // together with the item. Afterwards exactly one task must sit in TaskState and end as
        // SUCCESS.
        fileState.deleteFile(Task(type = TaskType.Delete, status = StatusEnum.LOADING, params = mapOf("path" to item.path), protocol = item.protocol, protocolId = item.protocolId), item)
        assertEquals(StatusEnum.SUCCESS, awaitAllEnded().single().status)
        assertFalse(File(root, "gone").exists())
    }

    @Test
    fun renameRenamesAndRefusesTakenName() = runBlocking {
        file("old.txt", "O")
        file("taken.txt")
        // getOrThrow fails the test on a failed Result; the returned info's path points at the
        // renamed file.
        val renamed = fileState.rename(File(root, "old.txt").toFileSimpleInfo(), "new.txt").getOrThrow()
        assertEquals("O", File(renamed.path).readText())
        assertFalse(File(root, "old.txt").exists())
        // Renaming onto an existing name gives a failed Result, and the next assert shows the file
        // kept its content under new.txt.
        assertTrue(fileState.rename(renamed, "taken.txt").isFailure)
        assertEquals("O", File(root, "new.txt").readText())
    }

    @Test
    fun conflictAsksPerItemAndOperationObeys() = runBlocking {
        file("src/over.txt", "new")
        file("src/skip.txt", "new")
        file("src/both.txt", "new")
        file("src/fresh.txt", "new")
        // Three of the four names already exist in dest with content old. fresh.txt has no
        // counterpart and is expected to be copied without a question.
        listOf("over.txt", "skip.txt", "both.txt").forEach { file("dest/$it", "old") }
        // listFiles returns its entries in no set order, so sorted fixes the marking order.
        homeState.checkedFileSimpleInfo += File(root, "src").listFiles()!!.sorted().map { it.toFileSimpleInfo() }
        homeState.copyFile()
        // The paste waits on the conflict dialog, so it runs on Dispatchers.Default while this
        // runBlocking thread answers the dialog.
        val paste = async(Dispatchers.Default) { homeState.pasteCopyFile(File(root, "dest").toFileSimpleInfo()) }
        val state = fileState.dropOperationState
        // Sleeps in 5 ms steps until the dialog flag is on. There is no deadline here, so a paste
        // that never raises the dialog hangs the test.
        while (!state.isWarningOperationDialog.value) Thread.sleep(5)
        // Only the three names that already exist in dest are flagged as conflicts.
        assertEquals(setOf("over.txt", "skip.txt", "both.txt"), state.files.filter { it.isConflict() }.map { it.src.name }.toSet())
        // Swaps the entry for the named file in the shared files list for a copy carrying the
        // chosen type; writing through the index changes what the waiting paste reads.
        fun answer(name: String, type: FileOperationType) {
            val index = state.files.indexOfFirst { it.src.name == name }
            state.files[index] = state.files[index].withCopy(type = type)
        }
        answer("over.txt", FileOperationType.Replace)
        answer("skip.txt", FileOperationType.Jump)
        answer("both.txt", FileOperationType.Reserve)
        // Closing the dialog lets the paste go on with the answers now in the list.
        state.updateWarningOperationDialog(false)
        paste.await()
        awaitAllEnded()
        // The expected results are: Replace overwrites the old file, Jump keeps it, and Reserve
        // keeps both by writing the new copy as both (1).txt. fresh.txt is copied as usual.
        assertEquals("new", File(root, "dest/over.txt").readText())
        assertEquals("old", File(root, "dest/skip.txt").readText())
        assertEquals("old", File(root, "dest/both.txt").readText())
        assertEquals("new", File(root, "dest/both (1).txt").readText())
        assertEquals("new", File(root, "dest/fresh.txt").readText())
    }

    @Test
    fun cancellingTheConflictDialogStartsNothing() = runBlocking {
        file("src/a.txt", "new")
        file("dest/a.txt", "old")
        homeState.markItemToCopy(File(root, "src/a.txt").toFileSimpleInfo())
        val paste = async(Dispatchers.Default) { homeState.pasteCopyFile(File(root, "dest").toFileSimpleInfo()) }
        val state = fileState.dropOperationState
        while (!state.isWarningOperationDialog.value) Thread.sleep(5)
        // Emptying the answer list before closing the dialog acts as a cancel: no task is created
        // and the old file stays.
        state.files.clear()
        state.updateWarningOperationDialog(false)
        paste.await()
        assertTrue(taskState.tasks.isEmpty())
        assertEquals("old", File(root, "dest/a.txt").readText())
    }

    @Test
    fun pauseResumeAndCancelOnALargeCopy() = runBlocking {
        // Random(1) gives the same 24 * 1024 * 1024 = 25,165,824 bytes on every run. The test
        // relies on this size so the copy is still running when the pause request arrives.
        val bytes = Random(1).nextBytes(24 * 1024 * 1024)
        File(root, "big.bin").writeBytes(bytes)
        File(root, "dest").mkdirs()
        val big = File(root, "big.bin").toFileSimpleInfo()

        // transferFiles returns the tasks it started, and single asserts one task for the one
        // item.
        val task = fileState.transferFiles(listOf(big), File(root, "dest").path, TaskType.Copy).single()
        taskState.requestPause(task)
        // The status reads PAUSE at once and still does 300 ms later, with no file yet at the
        // destination.
        assertEquals(StatusEnum.PAUSE, taskState.getTask(task.key)!!.status)
        Thread.sleep(300)
        assertEquals(StatusEnum.PAUSE, taskState.getTask(task.key)!!.status)
        assertFalse(File(root, "dest/big.bin").exists())
        taskState.requestResume(task)
        val done = awaitEnd(task.key)
        assertEquals(StatusEnum.SUCCESS, done.status)
        // Progress counts one item, while bytesTotal holds the full byte size; the byte comparison
        // then confirms that resume finished the whole file.
        assertEquals(1, done.currentProgressMax())
        assertEquals(bytes.size.toLong(), done.progress.bytesTotal)
        assertArrayEquals(bytes, File(root, "dest/big.bin").readBytes())

        File(root, "dest2").mkdirs()
        val second = fileState.transferFiles(listOf(big), File(root, "dest2").path, TaskType.Copy).single()
        // Cancelling a task that is paused must still end it and leave dest2 with no file at all,
        // not even a partial one.
        taskState.requestPause(second)
        taskState.requestCancel(second)
        val canceled = awaitEnd(second.key)
        assertFalse(File(root, "dest2/big.bin").exists())
        assertTrue(File(root, "dest2").list()!!.isEmpty())
        // After a cancel, canContinueTask still reports the task as continuable, and the task
        // keeps the Local protocol.
        assertTrue(taskState.canContinueTask(taskState.getTask(canceled.key)!!))
        assertEquals(FileProtocol.Local, canceled.protocol)
    }

    @Test
    fun dropOnATargetCopiesIntoItsFolder() = runBlocking {
        file("src/a.txt", "A")
        val item = File(root, "src/a.txt").toFileSimpleInfo()
        val endpoint = FileDropEndpoint(FileProtocol.Local, "", File(root, "dest").apply { mkdirs() }.path)
        val token = Any()
        // The target covers 0..100 by 0..40. The drag starts at (300, 300), outside it, so nothing
        // is hovered until move(50, 20) lands inside.
        FileDropSessionRegistry.register(token, endpoint, FileDropBounds(0f, 0f, 100f, 40f))
        FileDropSessionRegistry.startInternal(listOf(item), 300f, 300f, item, preserveFocusOnDrop = false)
        assertEquals(null, FileDropSessionRegistry.session.value!!.hoveredEndpoint)
        FileDropSessionRegistry.move(50f, 20f)
        assertEquals(endpoint, FileDropSessionRegistry.session.value!!.hoveredEndpoint)
        // The hovered endpoint is captured before end and unregister tear down the session and the
        // target.
        val dropped = FileDropSessionRegistry.captureEndpoint()!!
        FileDropSessionRegistry.end()
        FileDropSessionRegistry.unregister(token)

        // UNDISPATCHED subscribes to receipts at once, before dropFiles emits, so the first
        // receipt is not missed.
        val receipt = async(start = CoroutineStart.UNDISPATCHED) { fileState.dropCopyCoordinator.receipts.first() }
        fileState.dropFiles(dropped, listOf(item))
        assertEquals(FileExtendOperationResult.Success, receipt.await().result)
        assertEquals("A", File(root, "dest/a.txt").readText())
    }

    @Test
    fun pastingFilesFromTheSystemClipboardCopiesThemIntoTheCurrentFolder() = runBlocking {
        val outside = file("outside/a.txt", "A")
        // Sets the current folder that the clipboard paste copies into.
        fileState.updatePath(File(root, "here").apply { mkdirs() }.path)
        // Puts a file-list Transferable holding only outside/a.txt on the system clipboard; AWT
        // throws HeadlessException here when no display is present.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor): Any = listOf(outside)
        }, null)
        // Subscribes before the paste starts, for the same reason as the drop receipt above.
        val feedback = async(start = CoroutineStart.UNDISPATCHED) { ClipboardFilePasteFeedbackBus.events.first() }
        KoinPlatform.getKoin().get<ClipboardFilePasteController>().pasteFiles(fileState::prepareClipboardFilePaste)
        // Started carries the count of files taken from the clipboard, here 1.
        assertEquals(ExternalFileImportResult.Started(1), feedback.await())
        awaitAllEnded()
        assertEquals("A", File(root, "here/a.txt").readText())
    }

    @Test
    fun copyToChosenDestinationsStartsACopyIntoEach() = runBlocking {
        val item = file("src/a.txt", "A").toFileSimpleInfo()
        // Opens a copy request for the one item, starting from Local.
        val request = fileState.createCopyDestinationRequest(listOf(item), Local())
        // The first destination of the single discovery load is the base from which both folders
        // are resolved.
        val base = request.discovery.loads.value.single().destinations.first()
        listOf("one", "two").forEach { name ->
            val folder = File(root, name).apply { mkdirs() }.toFileSimpleInfo()
            // Each new folder selected returns Added.
            assertEquals(CopyDestinationSelectionResult.Added, request.state.select(request.discovery.resolveDestination(base, listOf(folder))!!))
        }
        val notifications = KoinPlatform.getKoin().get<NotificationState>()
        // Submitting starts one copy per chosen folder, so two receipts, and posts one
        // notification for the whole batch.
        val receipts = request.submit(notifications)
        assertEquals(2, receipts.size)
        awaitAllEnded()
        assertEquals("A", File(root, "one/a.txt").readText())
        assertEquals("A", File(root, "two/a.txt").readText())
        assertEquals(1, notifications.notifications.size)
        request.close()
    }
}
