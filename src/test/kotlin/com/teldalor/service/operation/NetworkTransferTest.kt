/*
 * Runs copy, move, delete and cancel tasks between a temp local folder and a storage whose client
 * maps each storage path onto a second temp folder. Each test starts work through FileState or
 * HomeState, then polls TaskState until every listed task has left LOADING and PAUSE, and checks
 * the two folders on disk. FolderNetwork's upload counts down a latch after the first block it
 * writes and can be held on a second latch, which lets the cancel test stop a file in the middle.
 * Before each test, start registers the storage with NetworkState without persisting it.
 */
package com.teldalor.service.operation

import com.teldalor.FreshAppData
import com.teldalor.data.StatusEnum
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.Network
import com.teldalor.service.network.NetworkClient
import com.teldalor.service.network.childPath
import com.teldalor.service.network.fileInfo
import com.teldalor.ui.state.file.FileOperationType
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Tasks between the local disk and a network storage, through TaskState, FileState, HomeState and
 * NetworkState from Koin, with a storage whose client works on a temp folder.
 */
class NetworkTransferTest {
    @get:Rule
    val app = FreshAppData()

    private lateinit var local: File
    private lateinit var network: FolderNetwork
    /**
     * These getters ask Koin on each access instead of keeping a reference, so they always reach
     * the instances of the current Koin context.
     */
    private val fileState get() = KoinPlatform.getKoin().get<FileState>()
    private val taskState get() = KoinPlatform.getKoin().get<TaskState>()
    private val networkState get() = KoinPlatform.getKoin().get<NetworkState>()

    /** A storage over [dir]; an upload waits at its first block while [hold] is set. */
    private class FolderNetwork(val dir: File) : Network(name = "Folder", protocol = "FTP") {
        // Null by default, so uploads run straight through; only the cancel test sets it, before
        // the transfer starts.
        var hold: CountDownLatch? = null
        // Counted down after each written block, but with a count of one only the first block
        // matters; later calls leave it at zero.
        val uploading = CountDownLatch(1)

        // Storage paths start with '/', which is trimmed so that, for example, "/tree/a.txt"
        // becomes dir/tree/a.txt.
        private fun at(path: String) = File(dir, path.trimStart('/'))
        // Gives null for a path that does not exist, so stat reports a missing entry as null
        // instead of throwing.
        private fun info(path: String) = at(path).takeIf { it.exists() }?.let { fileInfo(path, it.isDirectory, it.length()) }

        override fun openClient(): NetworkClient = object : NetworkClient {
            // File.list() is null when the path is not a folder, and the !! turns that into an
            // exception; each child path comes from childPath, and its info is read back through
            // info.
            override fun list(path: String) = at(path).list()!!.map { info(childPath(path, it))!! }
            override fun stat(path: String) = info(path)
            // check turns a false return from mkdir, renameTo or deleteRecursively into an
            // IllegalStateException, so a failed step reaches the caller as an error; the trailing
            // let discards the result.
            override fun createFolder(path: String) = check(at(path).mkdir()).let { }
            override fun rename(from: String, to: String) = check(at(from).renameTo(at(to))).let { }
            override fun delete(path: String) = check(at(path).deleteRecursively()).let { }
            // Only the input file is closed by use; the output stream belongs to the caller and
            // stays open.
            override fun download(path: String, output: OutputStream) = at(path).inputStream().use { it.copyTo(output) }.let { }
            // Creates or truncates the target and copies in 8192-byte blocks; after each block it
            // signals uploading and then waits on hold if one is set, which freezes the transfer
            // part-way through a file.
            override fun upload(path: String, input: InputStream) = at(path).outputStream().use { out ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    uploading.countDown()
                    hold?.await()
                }
            }
            override fun close() = Unit
        }
    }

    @Before
    fun start() {
        local = Files.createTempDirectory("teldalor-local").toFile()
        network = FolderNetwork(Files.createTempDirectory("teldalor-storage").toFile())
        // persisted = false keeps the storage out of saved settings; runBlocking is needed because
        // start is not a suspend function.
        runBlocking { networkState.addNetwork(network, persisted = false) }
    }

    /**
     * Parent folders are made first so nested paths such as "tree/sub/b.txt" can be written.
     */
    private fun localFile(path: String, text: String) = File(local, path).apply { parentFile.mkdirs(); writeText(text) }
    private fun stored(path: String) = File(network.dir, path)
    /**
     * The !! fails the test when the storage reports no entry at that path.
     */
    private fun onStorage(path: String): FileSimpleInfo = runBlocking { network.getFile(path).getOrThrow()!! }

    /**
     * Polls every 10 ms for up to 20 s; a task that is not yet listed (null) keeps the loop going,
     * and one in LOADING or PAUSE has not ended. A timeout throws.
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
     * Waits on every task listed at the moment of the call, finished ones included, so
     * setOf(SUCCESS) means that no task so far ended otherwise.
     */
    private fun awaitAll() = taskState.tasks.map { awaitEnd(it.key).status }.toSet()

    @Test
    fun copyToTheConnectedStorageAndPasteBack() = runBlocking {
        localFile("tree/a.txt", "A")
        localFile("tree/sub/b.txt", "B")
        networkState.connectEntry(networkState.entries.single())
        // connectEntry does not wait for the connection, so the test spins until the entry shows
        // as connected.
        while (networkState.connectedEntries.isEmpty()) Thread.sleep(10)
        val request = fileState.createCopyDestinationRequest(listOf(File(local, "tree").toFileSimpleInfo()), Local())
        val loads = request.discovery.loads
        // Waits until the network endpoint's load is present and no longer loading, so that its
        // destinations are filled in.
        while (loads.value.none { it.endpoint.endpoint.protocol == FileProtocol.Network && !it.loading }) Thread.sleep(10)
        val root = loads.value.single { it.endpoint.endpoint.protocol == FileProtocol.Network }.destinations.first()
        request.state.select(root)
        request.submit(KoinPlatform.getKoin().get<NotificationState>())
        assertEquals(setOf(StatusEnum.SUCCESS), awaitAll())
        assertEquals("B", stored("tree/sub/b.txt").readText())

        // The storage's own "/tree" entry is the source, and an empty protocol id is passed for
        // the local target.
        fileState.transferFiles(listOf(onStorage("/tree")), File(local, "back").apply { mkdirs() }.path, TaskType.Copy, targetProtocol = FileProtocol.Local, targetProtocolId = "")
        assertEquals(setOf(StatusEnum.SUCCESS), awaitAll())
        assertEquals("A", File(local, "back/tree/a.txt").readText())
        assertEquals("B", File(local, "back/tree/sub/b.txt").readText())
    }

    @Test
    fun moveOntoTheDeskWithinItAndDeleteThere() = runBlocking {
        val item = localFile("m.txt", "M").toFileSimpleInfo()
        stored("folder").mkdir()
        // The storage becomes the desk, so pasting at "/" below puts m.txt at the storage root, as
        // the later stat of "/m.txt" expects.
        fileState.updateDesk(FileProtocol.Network, network)
        val homeState = KoinPlatform.getKoin().get<HomeState>()
        homeState.markItemToMove(item)
        homeState.pasteMoveFile("/")
        assertEquals(setOf(StatusEnum.SUCCESS), awaitAll())
        assertFalse(File(item.path).exists())

        // A move within the storage: no target protocol is passed here.
        fileState.transferFiles(listOf(onStorage("/m.txt")), "/folder", TaskType.Move)
        assertEquals(setOf(StatusEnum.SUCCESS), awaitAll())
        assertEquals("M", stored("folder/m.txt").readText())
        assertFalse(stored("m.txt").exists())

        val moved = onStorage("/folder")
        // deleteFile is given both a Task carrying the path in its params and the entry itself.
        fileState.deleteFile(Task(TaskType.Delete, StatusEnum.LOADING, mapOf("path" to moved.path), moved.protocol, moved.protocolId), moved)
        assertEquals(setOf(StatusEnum.SUCCESS), awaitAll())
        assertFalse(stored("folder").exists())
    }

    @Test
    fun clashOnTheStorageAnsweredKeepBoth() = runBlocking {
        stored("a.txt").writeText("old")
        val item = localFile("a.txt", "new").toFileSimpleInfo()
        // The transfer runs in another coroutine on Default so this one can poll for the conflict
        // dialog and answer it while the copy waits.
        val copy = async(Dispatchers.Default) {
            fileState.transferFiles(listOf(item), "/", TaskType.Copy, targetProtocol = FileProtocol.Network, targetProtocolId = network.protocolId)
        }
        val state = fileState.dropOperationState
        while (!state.isWarningOperationDialog.value) Thread.sleep(5)
        // Reserve keeps both files: the old a.txt stays and the new one arrives as "a (1).txt".
        state.files[0] = state.files[0].withCopy(type = FileOperationType.Reserve)
        // Closing the warning dialog lets the waiting transfer go on with the chosen answer.
        state.updateWarningOperationDialog(false)
        copy.await()
        assertEquals(setOf(StatusEnum.SUCCESS), awaitAll())
        assertEquals("old", stored("a.txt").readText())
        assertEquals("new", stored("a (1).txt").readText())
    }

    @Test
    fun cancelMidUploadRemovesThePartOnTheStorage() = runBlocking {
        // 4 MiB of zeros is 512 blocks of 8192 bytes, so holding after the first block leaves most
        // of the file unwritten.
        val item = File(local, "big.bin").apply { writeBytes(ByteArray(4 * 1024 * 1024)) }.toFileSimpleInfo()
        network.hold = CountDownLatch(1)
        val task = fileState.transferFiles(listOf(item), "/", TaskType.Copy, targetProtocol = FileProtocol.Network, targetProtocolId = network.protocolId).single()
        assertTrue(network.uploading.await(10, TimeUnit.SECONDS))
        // The pause is requested while the upload loop is blocked on hold; only then is hold
        // released and cancel requested, and the test expects FAILURE with no partial file left on
        // the storage.
        taskState.requestPause(task)
        network.hold!!.countDown()
        taskState.requestCancel(task)
        assertEquals(StatusEnum.FAILURE, awaitEnd(task.key).status)
        assertTrue(network.dir.list()!!.isEmpty())
    }
}
