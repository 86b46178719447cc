/*
 * Tests pairing A with B and what pairing grants. The cases are: manual approval on B with a role
 * that limits file access, and a later reconnect that raises no new request; a changed certificate
 * on B, refused until A trusts it; a connect to a port nothing listens on; and the path and action
 * rules of DevicePermission.allows. startB rebuilds B over the same SecondInstance pieces, so B's
 * database, settings and folder survive each restart.
 */
package com.teldalor.service.device

import com.teldalor.SecondInstance
import com.teldalor.FreshAppData
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.DevicePermission
import com.teldalor.notification.handleDeviceConnectRequest
import com.teldalor.service.data.ConnectType
import com.teldalor.service.http.tls.DEVICE_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE
import com.teldalor.service.http.tls.containsMessage
import com.teldalor.ui.components.dialog.DeviceConnectionFailureDialogAction
import com.teldalor.ui.components.dialog.buildHttpDeviceConnectionFailureDialogOrNull
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.mp.KoinPlatform
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Two instances in one JVM: "A" is the app's own (Koin), "B" is built from its pieces over its own
 * data folder, database, settings and free ports.
 */
class DevicePairingTest {
    @get:Rule
    val app = FreshAppData()

    @get:Rule
    val temp = TemporaryFolder()

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private val a: DeviceState get() = KoinPlatform.getKoin().get()
    private val second by lazy { SecondInstance(temp.newFolder("b")) }
    private val bDir get() = second.dir
    private val bDb get() = second.db
    private val bSettings get() = second.settings
    private val bSettingsState get() = second.settingsState
    private val bShare get() = second.share
    private val bNotifications get() = second.notifications
    private var b: DeviceState? = null

    /** Starts instance B (share server and device server); a new certificate when its file is gone. */
    private fun startB(): DeviceState {
        // The previous B is stopped first, so the new one can bind the same ports.
        b?.stopServer()
        return DeviceState(bSettings, bDb, bSettingsState, bNotifications, bShare, bDir).also {
            b = it
            bShare.httpServer.start(bSettingsState.fileSharePort.value)
            it.startServer()
        }
    }

    @After
    fun stop() {
        b?.stopServer()
        bShare.httpServer.stop()
    }

    /** A role in B's database allowing [folder] read-only. */
    private fun readOnlyRole(folder: File): Long {
        // This adds a role, a permission that may only read, and a row linking them. Each is the
        // first row in a fresh table, so the 1s refer to these rows.
        bDb.driver.execute(null, "INSERT INTO device_role (name) VALUES ('viewer')", 0)
        bDb.driver.execute(null, "INSERT INTO device_permission (path, read) VALUES (?, 1)", 1) { bindString(0, folder.path) }
        bDb.driver.execute(null, "INSERT INTO device_role_device_permission VALUES (1, 1)", 0)
        return 1
    }

    @Test
    fun pairingByAddressThenRoleLimitedFilesAndNoSecondAsk() = runBlocking {
        val b = startB()
        val folder = temp.newFolder("shared").apply { File(this, "a.txt").writeText("hello") }
        val roleId = readOnlyRole(folder)

        // The connect runs asynchronously because it waits until B's user answers.
        val connecting = async { a.connectDeviceByAddress("127.0.0.1", bSettingsState.fileSharePort.value) }
        val request = withTimeout(10_000) {
            var found = bNotifications.notifications.firstOrNull { it.metadata["device_id"] == a.deviceId }
            // This polls every 50 ms for B's notification of A's request and gives up after 10
            // seconds.
            while (found == null) { delay(50); found = bNotifications.notifications.firstOrNull { it.metadata["device_id"] == a.deviceId } }
            b.incomingRequest(found.metadata.getValue("request_id"))!!
        }
        // While the request is pending, A shows the device as Loading.
        assertEquals(ConnectType.Loading, a.socketDevices.single().connectType)
        // The user takes a moment: A asks again meanwhile.
        delay(1_200)
        // Approving with the read-only role lets the pending connect finish.
        handleDeviceConnectRequest(request.socketDevice, DeviceConnectType.APPROVED, bDb, b, roleId)
        connecting.await()

        assertEquals(ConnectType.Connect, a.socketDevices.single().connectType)
        val client = a.openClient(a.devices.single { it.id == b.deviceId })
        assertEquals(listOf("a.txt"), client.list(folder.path).map { it.name })
        assertEquals("hello", ByteArrayOutputStream().also { client.download(File(folder, "a.txt").path, it) }.toString())
        // The role grants read only, so the upload is refused with 403 and no file is created.
        val refused = assertFailsWith<DeviceHttpException> { client.upload(File(folder, "b.txt").path, "x".byteInputStream()) }
        assertEquals(403, refused.status)
        assertFalse(File(folder, "b.txt").exists())

        // Paired before: the second connect is let in without a new request.
        assertTrue(bNotifications.notifications.none { it.metadata["device_id"] == a.deviceId })
        // Disconnect and reconnect the same device.
        a.disconnectSocketDevice(a.socketDevices.single())
        a.connect(a.socketDevices.single())
        assertEquals(ConnectType.Connect, a.socketDevices.single().connectType)
        assertTrue(bNotifications.notifications.none { it.metadata["device_id"] == a.deviceId })
    }

    @Test
    fun changedCertificateIsRefusedUntilTrustedAndWrongAddressFails() = runBlocking {
        startB()
        // Auto-authorize means this connect raises no notification on B.
        bSettingsState.setFileShareAutoAuthorizeRoleId(readOnlyRole(temp.newFolder("shared")))
        bSettingsState.setFileShareAutoAuthorizeDeviceConnect(true)
        a.connectDeviceByAddress("127.0.0.1", bSettingsState.fileSharePort.value)
        assertEquals(ConnectType.Connect, a.socketDevices.single().connectType)

        // With the certificate file gone, the restarted B makes a new certificate, whose
        // fingerprint differs from the one A stored.
        File(bDir, "device.p12").delete()
        startB()
        // The error chain carries the fingerprint-mismatch message, and the device is marked Fail.
        val error = assertFailsWith<Exception> { a.connect(a.socketDevices.single()) }
        assertTrue(error.containsMessage(DEVICE_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE))
        assertEquals(ConnectType.Fail, a.socketDevices.single().connectType)
        val failure = a.connectionFailure.value!!
        // The failure dialog's confirm action is to trust the new certificate.
        val dialog = buildHttpDeviceConnectionFailureDialogOrNull(failure.device, failure.error)!!
        assertEquals(DeviceConnectionFailureDialogAction.TrustNewCertificate, dialog.confirmAction)
        // Trusting the new certificate lets the connect succeed.
        a.trustNewCertificateAndConnect(failure)
        assertEquals(ConnectType.Connect, a.socketDevices.single().connectType)

        // Nothing listens on a fresh free port, so the connect fails and adds no device.
        assertFailsWith<Exception> { a.connectDeviceByAddress("127.0.0.1", freePort()) }
        assertEquals(1, a.socketDevices.size)
    }

    @Test
    fun permissionCoversItsFolderAndBelowForItsActions() {
        val root = temp.newFolder("r")
        // Each permission has id 1 and a null third field, with remove and rename off.
        fun permission(path: File, useAll: Boolean = false, read: Boolean = false, write: Boolean = false) =
            DevicePermission(1, path.path, null, useAll, read, write, remove = false, rename = false)
        val readOnly = listOf(permission(File(root, "docs"), read = true))
        // A permission covers nested paths below its folder.
        assertTrue(readOnly.allows(File(root, "docs/x/y.txt").path, DeviceFileAction.Read))
        assertFalse(readOnly.allows(File(root, "docs/y.txt").path, DeviceFileAction.Write))
        // "docs2" starts with "docs" but is not below it, so a shared name prefix grants nothing.
        assertFalse(readOnly.allows(File(root, "docs2/y.txt").path, DeviceFileAction.Read))
        // File.path keeps "..", so this path points outside "docs" and is refused.
        assertFalse(readOnly.allows(File(root, "docs/../other").path, DeviceFileAction.Read))
        // useAll grants every action, Remove included, even with read and write off.
        assertTrue(listOf(permission(root, useAll = true)).allows(File(root, "a").path, DeviceFileAction.Remove))
    }
}
