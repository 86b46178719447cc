/*
 * Tests the network storage screens and the form helpers behind them. The manage-screen test adds
 * three networks through NetworkState and composes NetworkManageScreen under a key that can be
 * bumped to build a fresh screen. It then checks the query filter, the protocol filter kept in
 * settings, pinned-first order and batch deletion. The other two tests call the address parsers
 * and the form validity helpers directly.
 */
package com.teldalor.ui.screen.network

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.createSettings
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.SftpAuthType
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.network.form.selectedPassword
import com.teldalor.ui.screen.network.form.selectedPrivateKey
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.utils.parseNetworkAddress
import com.teldalor.utils.parseSmbAddress
import com.teldalor.utils.parseWebDavBaseUrl
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class NetworkScreensTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun manageScreenFiltersSortsPinnedFirstAndDeletesTheSelection() = runComposeUiTest {
        val networkState = KoinPlatform.getKoin().get<NetworkState>()
        // Each added network comes back as an entry with an id, which the row tags and the later
        // checks use.
        val (alpha, beta, gamma) = runBlocking {
            listOf(
                Network(name = "Alpha", protocol = "FTP", host = "localhost:2121"),
                Network(name = "beta", protocol = "SMB", host = "localhost:1445"),
                Network(name = "Gamma", protocol = "WebDav", host = "http://localhost:8080/dav"),
            ).map { networkState.addNetwork(it, true) }
        }
        val navigator = AppNavigator(listOf(NetworkManageScreen()))
        // Bumping generation changes the key, so Compose disposes the screen and its remembered
        // state and builds a new one.
        var generation by mutableStateOf(0)
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    key(generation) { NetworkManageScreen().Content() }
                }
            }
        }
        // Rows are tagged network-item-<id>.
        fun item(id: Long): SemanticsNodeInteraction = onNodeWithTag("network-item-$id")

        // The query filter applies on "Filter" and matches the name, ignoring case.
        onNodeWithTag("network-filter").performClick()
        onNodeWithTag("network-filter-query").performTextInput("ALP")
        // Typing alone does not filter; only the Filter button applies the query.
        onNodeWithText(AppStrings.ui_filter).performClick()
        waitForIdle()
        item(alpha.id).assertExists()
        item(beta.id).assertDoesNotExist()

        // The protocol filter is kept in settings and holds on a new screen, whose query is empty.
        onNodeWithTag("network-filter").performClick()
        onNodeWithTag("network-filter-SMB").performClick()
        onNodeWithText(AppStrings.ui_filter).performClick()
        waitForIdle()
        // The protocol choice is read back from a fresh settings object, which shows it was stored
        // and not only held in memory.
        assertEquals("SMB", createSettings().getString("settings.network.filter.protocol", ""))
        generation++
        waitForIdle()
        // On the new screen only the SMB network beta remains.
        item(beta.id).assertExists()
        item(alpha.id).assertDoesNotExist()
        item(gamma.id).assertDoesNotExist()
        onNodeWithTag("network-filter").performClick()
        // Clearing resets the filters so that all three are listed for the pinning check.
        onNodeWithText(AppStrings.ui_clear).performClick()
        onNodeWithText(AppStrings.ui_filter).performClick()
        waitForIdle()

        // A pinned entry sorts before the others whatever its name.
        runBlocking { networkState.updateEntry(gamma, copyNetworkWithPinned(gamma.network, true)) }
        waitForIdle()
        // Folds position into one number, top times 10,000 plus left, so rows compare first and
        // then left to right. For example, top 100 and left 50 give 1,000,050.
        val top = { id: Long -> item(id).fetchSemanticsNode().boundsInRoot.let { it.top * 10_000 + it.left } }
        // Gamma would sort last by name, so its place first shows the pin.
        assertTrue(top(gamma.id) < top(alpha.id))

        // A long press starts the selection; a tap adds to it; the batch delete removes both.
        item(alpha.id).performTouchInput { longClick() }
        item(beta.id).performClick()
        onNodeWithContentDescription(AppStrings.ui_delete).performClick()
        // The delete runs asynchronously, so the test waits until one entry is left.
        waitUntil(timeoutMillis = 5_000) { networkState.entries.size == 1 }
        assertEquals(listOf(gamma.id), networkState.entries.map { it.id })
        // Both the entries and the networks lose the deleted pair.
        assertEquals(listOf(gamma.id), networkState.networks.map { it.id })
    }

    @Test
    fun addressParsersFillTheFormsDefaults() {
        // A host without a port takes the given default port.
        assertEquals("nas:21", parseNetworkAddress("nas", 21)?.normalizedHost)
        // The scheme and trailing slash are removed.
        assertEquals("nas:22", parseNetworkAddress("sftp://nas/", 22)?.normalizedHost)
        // An IPv6 address keeps its brackets.
        assertEquals("[::1]:2222", parseNetworkAddress("[::1]:2222", 22)?.normalizedHost)
        // Port 70000 is out of range and blank input is rejected; both return null.
        assertNull(parseNetworkAddress("nas:70000", 21))
        assertNull(parseNetworkAddress("  ", 21))

        // The Kotlin literal is the UNC form \\nas\docs, which gives the default port 445 and the
        // share docs.
        val unc = parseSmbAddress("\\\\nas\\docs")
        assertEquals("nas:445" to "docs", unc?.normalizedHost to unc?.share)
        assertEquals("localhost:1445" to null, parseSmbAddress("smb://localhost:1445").let { it?.normalizedHost to it?.share })

        // A bare host gets https and loses its trailing slash.
        assertEquals("https://example.com/dav", parseWebDavBaseUrl("example.com/dav/")?.normalizedBaseUrl)
        // The display form spells out port 443.
        assertEquals("https://example.com:443/dav", parseWebDavBaseUrl("example.com/dav")?.displayAddress)
        // An explicit http address keeps its scheme and port.
        assertEquals("http://localhost:8080/dav", parseWebDavBaseUrl("http://localhost:8080/dav/")?.normalizedBaseUrl)
        // Any scheme other than http or https returns null.
        assertNull(parseWebDavBaseUrl("ftp://example.com"))
    }

    @Test
    fun eachProtocolsFormNeedsAUsableAddressBeforeSaveAndTest() {
        listOf("FTP", "SFTP", "WebDav", "S3").forEach { protocol ->
            assertTrue(networkHostError(protocol, " "), protocol)
            assertFalse(networkCanSaveStandard(protocol, "", ""), protocol)
        }
        assertTrue(networkCanSaveStandard("FTP", "localhost:2121", ""))
        // Port 0 makes an address unusable.
        assertFalse(networkCanSaveStandard("SFTP", "host:0", ""))
        assertTrue(networkCanSaveStandard("WebDav", "http://localhost:8080/dav", ""))
        // SMB needs a share, from the address or the share field.
        assertTrue(networkHostError("SMB", ""))
        assertFalse(networkCanSaveStandard("SMB", "nas", ""))
        assertTrue(networkCanSaveStandard("SMB", "nas", "docs"))
        // A protocol without a form is never saved as a standard storage.
        assertFalse(networkCanSaveStandard("NFS", "nas", ""))
        // SFTP keeps only the credential of the chosen sign-in.
        assertEquals("secret" to null, selectedPassword(SftpAuthType.PASSWORD, "secret") to selectedPrivateKey(SftpAuthType.PASSWORD, "KEY"))
        assertEquals("" to "KEY", selectedPassword(SftpAuthType.PRIVATE_KEY, "secret") to selectedPrivateKey(SftpAuthType.PRIVATE_KEY, "KEY"))
    }
}
