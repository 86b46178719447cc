/*
 * Uses a paired device as a file desk. A comes from Koin, and B is a SecondInstance whose database
 * gives any auto-admitted device a role that may only read one folder. The test browses, opens and
 * copies from B through FileState, and sees B refuse writes with a 403. It then disconnects, which
 * puts the desk back on the local disk, and reopens B's folder through openEntry, which connects
 * again. Task results are polled through TaskState, and @After stops B's servers.
 */
package com.teldalor.ui.state.file

import com.teldalor.SecondInstance
import androidx.compose.material3.SnackbarHostState
import com.teldalor.FreshAppData
import com.teldalor.data.StatusEnum
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.Local
import com.teldalor.data.main.device.Device
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.screen.file.openEntry
import com.teldalor.ui.screen.main.HomeScreen
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.mp.KoinPlatform
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * A paired device as a desk: "A" is the app's own (Koin), "B" a second instance built from its
 * pieces as in DevicePairingTest, letting A in with a role that may only read one folder.
 */
class DeviceDeskTest {
    @get:Rule
    val app = FreshAppData()

    @get:Rule
    val temp = TemporaryFolder()

    private val koin get() = KoinPlatform.getKoin()
    /**
     * Getters resolve from Koin each time, so they follow the current graph.
     */
    private val a: DeviceState get() = koin.get()
    private val fileState: FileState get() = koin.get()
    private val taskState: TaskState get() = koin.get()

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private val second by lazy { SecondInstance(temp.newFolder("b")) }
    private val bDir get() = second.dir
    private val bDb get() = second.db
    private val bSettings get() = second.settings
    private val bSettingsState get() = second.settingsState
    private val bShare get() = second.share
    private var b: DeviceState? = null

    @After
    fun stop() {
        b?.stopServer()
        bShare.httpServer.stop()
    }

    /** Starts B, which lets any device in with a role reading [folder] only, and pairs A with it. */
    private fun pairWithReadOnly(folder: File): Device = runBlocking {
        val b = DeviceState(bSettings, bDb, bSettingsState, com.teldalor.ui.state.main.NotificationState(), bShare, bDir).also { b = it }
        bShare.httpServer.start(bSettingsState.fileSharePort.value)
        b.startServer()
        bDb.driver.execute(null, "INSERT INTO device_role (name) VALUES ('viewer')", 0)
        // Only read is set on the permission, which is why writes from A are refused later.
        bDb.driver.execute(null, "INSERT INTO device_permission (path, read) VALUES (?, 1)", 1) { bindString(0, folder.path) }
        bDb.driver.execute(null, "INSERT INTO device_role_device_permission VALUES (1, 1)", 0)
        bSettingsState.setFileShareAutoAuthorizeRoleId(1)
        bSettingsState.setFileShareAutoAuthorizeDeviceConnect(true)
        a.connectDeviceByAddress("127.0.0.1", bSettingsState.fileSharePort.value)
        a.devices.single { it.id == b.deviceId }
    }

    /**
     * Polls every 10 ms for up to 20 seconds, counting LOADING and PAUSE as still running, and
     * throws once the deadline passes.
     */
    private fun awaitEnd(task: Task): Task {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val current = taskState.getTask(task.key)!!
            if (current.status != StatusEnum.LOADING && current.status != StatusEnum.PAUSE) return current
            Thread.sleep(10)
        }
        error("task did not end")
    }

    @Test
    fun browseOpenAndCopyFromTheDeviceWhileItsRoleRefusesWrites() = runBlocking {
        val shared = temp.newFolder("shared").apply { File(this, "a.txt").writeText("hello") }
        val device = pairWithReadOnly(shared)

        fileState.updateDesk(FileProtocol.Device, device)
        fileState.updateFileAndFolder()
        // At B's root, the only entry is the one folder its role allows.
        assertEquals(listOf(shared.path), fileState.fileAndFolder.map { it.path })
        fileState.updatePath(shared.path)
        // Inside the folder, a.txt is the single entry, and it carries the device protocol and B's
        // id.
        val file = fileState.fileAndFolder.single()
        assertEquals(FileProtocol.Device to device.id, file.protocol to file.protocolId)
        // localCopy brings the file to a local path whose content can be read.
        assertEquals("hello", File(fileState.localCopy(file).getOrThrow().path).readText())
        val refused = fileState.createFolder(shared.path, "new").exceptionOrNull()?.message.orEmpty()
        // The refusal message starts with "403 " and names the Write permission.
        assertTrue(refused.startsWith("403 ") && "Write" in refused, refused)

        val local = temp.newFolder("local")
        // Copying to the local folder uses the Local protocol with an empty protocol id.
        val copied = awaitEnd(fileState.transferFiles(listOf(file), local.path, TaskType.Copy, targetProtocol = FileProtocol.Local, targetProtocolId = "").single())
        assertEquals(StatusEnum.SUCCESS, copied.status)
        assertEquals("hello", File(local, "a.txt").readText())

        val upload = File(local, "b.txt").apply { writeText("x") }.toFileSimpleInfo()
        // An upload into B's folder must fail, name 403 in its failure summary and leave no file
        // behind.
        val failed = awaitEnd(fileState.transferFiles(listOf(upload), shared.path, TaskType.Copy).single())
        assertEquals(StatusEnum.FAILURE, failed.status)
        assertTrue(taskState.getFailureSummary(failed)!!.second.contains("403"))
        assertFalse(File(shared, "b.txt").exists())

        // Disconnected, the screen goes back to the local disk; a recent folder there connects it again.
        a.disconnectSocketDevice(a.socketDevices.single())
        assertIs<Local>(fileState.deskType.value)
        withTimeout(20_000) {
            // Opening a recent folder on the device reconnects to it, with a 20-second cap. The
            // desk then shows that folder's listing.
            openEntry(SnackbarHostState(), a, koin.get<NetworkState>(), fileState, AppNavigator(listOf(HomeScreen)), FileProtocol.Device, device.id, shared.path, shared.name, true)
        }
        assertEquals(device.id, (fileState.deskType.value as Device).id)
        assertEquals(listOf("a.txt"), fileState.fileAndFolder.map { it.name })
    }
}
