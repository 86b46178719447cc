/*
 * Runs the transfer test action between this app, A, from Koin, and a second instance, B, built in
 * a temporary folder. B's database is seeded with a role that has a permission on the target
 * folder. B is set to admit connecting devices with that role automatically, then its HTTP and
 * device servers are started. A connects over loopback, and executeTransferTestAction first copies
 * a local file into B's folder, then deletes it there. @After stops both of B's servers so their
 * ports are released.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.SecondInstance
import com.teldalor.FreshAppData
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NotificationState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/**
 * The transfer test against a second instance B on free ports: copy a local file to B, then delete it there.
 */
class TransferTestRunTest {
    @get:Rule
    val app = FreshAppData()

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Binding port 0 makes the system pick a free port, which is read and then released when the
     * socket closes.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Lazy, so the temporary folder is created only once the TemporaryFolder rule is active.
     */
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

    @Test
    fun copiesToTheDeviceThenDeletesThere() = runBlocking {
        val target = temp.newFolder("target")
        // Three rows are inserted: a role, a permission with useAll on the target folder, and a
        // join row linking them. The ids 1 and 1 rely on B's tables starting empty.
        bDb.driver.execute(null, "INSERT INTO device_role (name) VALUES ('all')", 0)
        bDb.driver.execute(null, "INSERT INTO device_permission (path, useAll) VALUES (?, 1)", 1) { bindString(0, target.path) }
        bDb.driver.execute(null, "INSERT INTO device_role_device_permission VALUES (1, 1)", 0)
        // Auto-authorization with role 1 lets A in without any prompt on B.
        bSettingsState.setFileShareAutoAuthorizeRoleId(1)
        bSettingsState.setFileShareAutoAuthorizeDeviceConnect(true)
        b = DeviceState(bSettings, bDb, bSettingsState, NotificationState(), bShare, bDir).also {
            // The HTTP server is started on B's file-share port before the device server.
            bShare.httpServer.start(bSettingsState.fileSharePort.value)
            it.startServer()
        }
        val a = KoinPlatform.getKoin().get<DeviceState>()
        a.connectDeviceByAddress("127.0.0.1", bSettingsState.fileSharePort.value)
        // single() requires that the connection produced exactly one device on A.
        val device = a.devices.single()
        val source = temp.newFile("t.txt").apply { writeText("transfer") }
        val fileState = KoinPlatform.getKoin().get<FileState>()

        // The source file path is local, and the map gives B's target folder keyed by device id.
        val copied = executeTransferTestAction(TransferTestAction.CopyLocalToDevices, listOf(device), source.path, "",
            mapOf(device.id to target.path), "", fileState)
        assertEquals(AppStrings.ui_transfer_test_result_arg0_arg1.format(1, 1), copied)
        // The file content on B's side shows that the copy really crossed over.
        assertEquals("transfer", File(target, "t.txt").readText())

        // Deleting goes by the path on the device, which here is the copied file inside the target
        // folder.
        val deleted = executeTransferTestAction(TransferTestAction.DeleteDeviceFiles, listOf(device), "", File(target, "t.txt").path,
            emptyMap(), "", fileState)
        assertEquals(AppStrings.ui_transfer_test_result_arg0_arg1.format(1, 1), deleted)
        assertFalse(File(target, "t.txt").exists())
    }
}
