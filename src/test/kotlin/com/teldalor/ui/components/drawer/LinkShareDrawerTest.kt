/*
 * Drives the whole app UI to check the drawer entry for a running HTTP file-share server. The test
 * starts the server on a free port and registers a pending link-share device before composing App,
 * then clicks the entry that shows ":port" and expects FileShareScreen to become the current
 * route. It then closes the service through a button and its confirming dialog. Finally it waits
 * for the running flag to drop and expects three things: the server stopped, the pending devices
 * cleared and the drawer entry gone.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.App
import com.teldalor.FreshAppData
import com.teldalor.data.main.device.Device
import com.teldalor.ui.screen.file.share.FileShareScreen
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.main.MainState
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.SettingsUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.net.ServerSocket

@OptIn(ExperimentalTestApi::class)
class LinkShareDrawerTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun theDrawerShowsTheRunningServerOpensTheShareScreenAndStopsIt() = runComposeUiTest {
        SettingsUtils.setWelcomeAgreementAccepted(true)
        val koin = KoinPlatform.getKoin()
        val fileShareState = koin.get<FileShareState>()
        // Port 0 makes the OS pick a free port. use closes the socket at once, so the HTTP server
        // can bind the same number just after.
        val port = ServerSocket(0).use { it.localPort }
        koin.get<SettingsState>().setFileSharePort(port)
        fileShareState.httpServer.start(port)
        fileShareState.addPendingLinkShareDevice(Device("v1", "visitor"))
        setContent { App() }
        waitForIdle()

        // Substring match, because the drawer text holds the port with other text around it, such
        // as a host before ":54321".
        onNodeWithText(":$port", substring = true).performClick()
        waitForIdle()
        // Identity check: FileShareScreen is referenced here as a single instance, not as a class.
        assertTrue(koin.get<MainState>().currentRoute === FileShareScreen)

        onNodeWithContentDescription(AppStrings.ui_close_service).performClick()
        // The close label matches both the drawer button's description and the dialog's button
        // text. Limiting the match to a node under a dialog picks the confirmation rather than the
        // button clicked just before.
        onNode(hasText(AppStrings.ui_close_service) and hasAnyAncestor(isDialog())).performClick()
        // Stopping runs asynchronously. The state flag is polled for up to ten seconds before the
        // server itself is checked.
        waitUntil(timeoutMillis = 10_000) { !fileShareState.isHttpServerRunning.value }
        waitForIdle()
        assertFalse(fileShareState.httpServer.isRunning())
        assertTrue(fileShareState.pendingLinkShareDevices.isEmpty())
        onNodeWithText(":$port", substring = true).assertDoesNotExist()
    }
}
