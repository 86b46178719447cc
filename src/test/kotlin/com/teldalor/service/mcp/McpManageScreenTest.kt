/*
 * Tests McpManageScreen inside the full App UI, using Compose test tags and text. A free port is
 * saved in McpServerSettingsStore before App is composed, and the welcome agreement is marked
 * accepted so the app goes straight to its screens. The test switches the server on, then LAN
 * access, and checks the shown endpoint addresses and the QR dialog. It then checks that an empty
 * port cannot be applied, and creates a token whose stored scopes and one-time secret view are
 * verified. @After stops the MCP service.
 */
package com.teldalor.service.mcp

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.App
import com.teldalor.FreshAppData
import com.teldalor.service.http.server.SocketClientIPEnum
import com.teldalor.service.http.server.getAllIPAddresses
import com.teldalor.service.mcp.auth.McpTokenRepository
import com.teldalor.service.mcp.auth.scopes
import com.teldalor.service.mcp.http.McpHttpServiceInterface
import com.teldalor.ui.screen.mcp.McpManageScreen
import com.teldalor.ui.screen.mcp.McpTokenPreset
import com.teldalor.ui.state.main.MainState
import com.teldalor.utils.SettingsUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class McpManageScreenTest {
    @get:Rule
    val app = FreshAppData()

    @After
    fun stop() = runBlocking { KoinPlatform.getKoin().get<McpHttpServiceInterface>().stop(); Unit }

    @Test
    fun switchedOnWithLanAccessItShowsTheAddressesAndCreatesAReadOnlyToken() = runComposeUiTest {
        val koin = KoinPlatform.getKoin()
        val service = koin.get<McpHttpServiceInterface>()
        val port = ServerSocket(0).use { it.localPort }
        // The port is saved before the screen opens, so the enable switch starts the server on it.
        koin.get<McpServerSettingsStore>().write(McpServerSettings(port = port))
        SettingsUtils.setWelcomeAgreementAccepted(true)
        setContent { App() }
        koin.get<MainState>().pushScreen(McpManageScreen)
        waitForIdle()

        onNodeWithTag("mcp_enabled_switch").performClick()
        waitUntil(timeoutMillis = 10_000) { service.status().running }
        onNodeWithTag("mcp_lan_switch").performClick()
        // More than one endpoint means LAN addresses were added beyond the local one. A machine
        // with no up IPv4 addresses is also accepted, since it has nothing extra to show.
        waitUntil(timeoutMillis = 10_000) { service.status().endpoints.size > 1 || getAllIPAddresses(SocketClientIPEnum.IPV4_UP).isEmpty() }
        waitForIdle()
        // Each of the first five up IPv4 addresses must appear as a full URL with the chosen port
        // and /mcp.
        getAllIPAddresses(SocketClientIPEnum.IPV4_UP).take(5).forEach { onNodeWithText("http://$it:$port/mcp").assertExists() }
        onAllNodesWithTag("mcp_endpoint_url").onFirst().assertExists()
        // The first QR button opens a dialog titled with the QR string, and the close button on
        // the next lines dismisses it.
        onAllNodes(hasContentDescription(AppStrings.ui_qr_code)).onFirst().performClick()
        onNodeWithText(AppStrings.ui_qr_code).assertExists()
        onNodeWithText(AppStrings.ui_close).performClick()

        // An empty port field cannot be applied; the saved port stays.
        onNodeWithTag("mcp_port_field").performTextClearance()
        onNodeWithTag("mcp_port_apply").assertIsNotEnabled()
        // Clearing the field changes only the input; the saved port is still the one written at
        // the start.
        assertEquals(port, koin.get<McpServerSettingsStore>().read().port)

        onNodeWithTag("mcp_add_token").performClick()
        onNodeWithTag("mcp_token_name").performTextInput("agent")
        onNodeWithTag("mcp_token_save").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("mcp_secret").fetchSemanticsNodes().isNotEmpty() }
        val created = runBlocking { koin.get<McpTokenRepository>().list() }.single()
        assertEquals("agent", created.name)
        // Entering only a name saves the token with the ReadOnly preset's scopes.
        assertEquals(McpTokenPreset.ReadOnly.scopes(), created.scopes)
        onNodeWithTag("mcp_secret_close").performClick()
        waitForIdle()
        // After closing, no secret view remains.
        assertTrue(onAllNodesWithTag("mcp_secret").fetchSemanticsNodes().isEmpty())
    }
}
