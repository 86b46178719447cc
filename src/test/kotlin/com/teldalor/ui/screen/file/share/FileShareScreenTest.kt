/*
 * Tests the file share screen and the helpers on FileShareScreen that change the FileShareState
 * singleton taken from Koin. Two UI tests compose the whole App, push the screen through MainState
 * and act on the state from the test side. One approves a waiting device; the other taps a peer
 * with no listener, so the send ends in error. Two plain tests call the merge, selection and
 * removal helpers directly, passing their own mutableStateOf holders for the pending list, the
 * dialog flag and the selection type.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.App
import com.teldalor.FreshAppData
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.device.Device
import com.teldalor.data.main.device.DeviceType
import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareStatus
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.MainState
import com.teldalor.utils.SettingsUtils
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class FileShareScreenTest {
    @get:Rule
    val app = FreshAppData()

    @Before
    fun acceptAgreement() {
        SettingsUtils.setWelcomeAgreementAccepted(true)
    }

    /**
     * Creates a real temporary file that is removed when the JVM exits. The name only prefixes the
     * temp name, so two calls with the same argument still give distinct files.
     */
    private fun file(name: String): FileSimpleInfo =
        File.createTempFile("share-$name", ".txt").apply { deleteOnExit() }.toFileSimpleInfo()

    @Test
    fun sharedFilesAreListedAndAWaitingVisitorIsAllowed() = runComposeUiTest {
        val koin = KoinPlatform.getKoin()
        val fileShareState = koin.get<FileShareState>()
        val shared = file("shared")
        setContent { App() }
        waitForIdle()
        // The item menu's Share hands the file over, then opens the screen.
        fileShareState.updateIncomingFiles(listOf(shared))
        koin.get<MainState>().pushScreen(FileShareScreen)
        waitForIdle()
        // The handed-over list becomes the screen's files unchanged.
        assertEquals(listOf(shared), fileShareState.files.toList())
        // One shared file is listed, so a node reading 1 must appear.
        onNodeWithText("1").assertExists()

        // Adding a pending link-share device makes its row appear together with the allow-access
        // prompt.
        fileShareState.addPendingLinkShareDevice(Device("v1", "Visitor"))
        waitForIdle()
        onNodeWithText("Visitor").assertExists()
        onNodeWithText(AppStrings.ui_whether_allow_access).assertExists()
        // The waiting row's first button approves, the second rejects.
        onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Visitor"))).onFirst().performClick()
        waitForIdle()
        // authorizedLinkShareDevices is keyed by Device, so approval is checked through the keys'
        // ids.
        assertTrue(fileShareState.authorizedLinkShareDevices.keys.any { it.id == "v1" })
        // The allow tab's label carries the count of approved devices, (1) here. Opening that tab
        // still lists Visitor.
        onNodeWithText("${AppStrings.ui_allow}(1)").performClick()
        waitForIdle()
        onNodeWithText("Visitor").assertExists()
    }

    @Test
    fun tappingAListedDeviceWithTapToSendSendsTheSharedFiles() = runComposeUiTest {
        val koin = KoinPlatform.getKoin()
        val fileShareState = koin.get<FileShareState>()
        val deviceState = koin.get<DeviceState>()
        // Enables sending the shared files with a single tap on a listed device.
        SettingsUtils.putBoolean("settings.easyFileShare.tapToSendOnDevice", true)
        val shared = file("sent")
        // Nobody listens on the peer's port, so the send ends as not delivered.
        val closedPort = ServerSocket(0).use { it.localPort }
        setContent { App() }
        waitForIdle()
        fileShareState.updateIncomingFiles(listOf(shared))
        // The peer is added directly to the live socket device list, with the closed port as its
        // HTTPS port.
        deviceState.socketDevices.add(SocketDevice("p1", "Peer", "localhost", DeviceType.JVM, ConnectType.Connect, httpsPort = closedPort))
        koin.get<MainState>().pushScreen(FileShareScreen)
        waitForIdle()
        onNodeWithText(AppStrings.ui_share_other_devices).assertExists()
        onNodeWithText("Peer").performClick()
        waitForIdle()
        // Right after the tap, the entry for p1 pairs false with the files queued for that device.
        assertEquals(false to listOf(shared), fileShareState.shareToDevices["p1"])
        // A refused connection can take a while to report, so the wait allows 10 seconds for
        // status ERROR.
        waitUntil(timeoutMillis = 10_000) { fileShareState.sendFile["p1"] == FileShareStatus.ERROR }
        onNodeWithText(AppStrings.ui_not_delivered).assertExists()
    }

    @Test
    fun incomingFilesReplaceAppendOrAreDropped() {
        val state = KoinPlatform.getKoin().get<FileShareState>()
        val (a, b, c) = listOf(file("a"), file("b"), file("c"))
        val pending = mutableStateOf<List<FileSimpleInfo>?>(null)
        val dialog = mutableStateOf(false)
        // The current list already holds a, so merging the incoming [a, b] sets the dialog flag.
        state.files.add(a)

        state.updateIncomingFiles(listOf(a, b))
        mergeIncomingShareFiles(state, pending, dialog)
        assertTrue(dialog.value)
        // Appending [a, b] to [a] yields [a, b], so a file already listed is not added a second
        // time.
        FileShareScreen.appendIncomingFiles(state, pending, dialog)
        assertEquals(listOf(a, b), state.files.toList())

        state.updateIncomingFiles(listOf(c))
        mergeIncomingShareFiles(state, pending, dialog)
        // Dismissing drops the incoming c and leaves the list at [a, b].
        FileShareScreen.dismissFileMergeDialog(state, pending, dialog)
        assertEquals(listOf(a, b), state.files.toList())

        state.updateIncomingFiles(listOf(c))
        mergeIncomingShareFiles(state, pending, dialog)
        // Replacing swaps the list for [c] and also resets the pending list to null and the dialog
        // flag to false.
        FileShareScreen.replaceWithIncomingFiles(state, pending, dialog)
        assertEquals(listOf(c), state.files.toList())
        assertEquals(null, pending.value)
        assertTrue(!dialog.value)
    }

    @Test
    fun selectAllInvertAndConfirmedRemoval() = runBlocking {
        val state = KoinPlatform.getKoin().get<FileShareState>()
        val (a, b) = listOf(file("a"), file("b"))
        state.files.addAll(listOf(a, b))
        // Only two values are checked here: selecting all sets 0, and an inversion that leaves a
        // partial selection sets -1.
        val selectType = mutableStateOf(-1)

        FileShareScreen.selectAllFiles(state, selectType)
        assertEquals(listOf(a, b), state.checkedFiles.toList())
        assertEquals(0, selectType.value)
        // Toggling a off leaves [b], and inverting that gives [a].
        FileShareScreen.toggleFileSelection(state.checkedFiles, state, selectType, a)
        FileShareScreen.invertFileSelection(state, selectType)
        assertEquals(listOf(a), state.checkedFiles.toList())
        assertEquals(-1, selectType.value)

        val snackbar = SnackbarHostState()
        // Asks to remove a. The file goes only after the snackbar action runs, and the loops below
        // wait for each step.
        FileShareScreen.requestFileRemoval(this, state.files, snackbar, state.checkedFiles, state, selectType, listOf(a))
        // yield lets the coroutines queued on runBlocking's single thread run. Without it the loop
        // would spin forever.
        while (snackbar.currentSnackbarData == null) yield()
        snackbar.currentSnackbarData!!.performAction()
        while (state.files.size != 1) yield()
        assertEquals(listOf(b), state.files.toList())
        // Removing a file also drops it from the selection, which held only a.
        assertTrue(state.checkedFiles.isEmpty())
    }
}
