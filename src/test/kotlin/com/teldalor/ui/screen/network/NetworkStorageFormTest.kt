/*
 * Drives the add-storage screen through a Compose UI test to save an NFS entry, and checks that
 * the form's validation refuses a bad export before any good values are saved. The screen is
 * composed under the app theme, with an AppNavigator supplied through LocalAppNavigator. The
 * assertions read the NetworkState that Koin holds, so they see only what the save actually
 * stored. The FreshAppData rule wraps each test.
 */
package com.teldalor.ui.screen.network

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.data.main.network.NfsDriveExtras
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.main.NetworkState
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class NetworkStorageFormTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun addScreenSavesAnNfsStorageThroughTheStorageFormOnceItsFieldsPass() = runComposeUiTest {
        val state = KoinPlatform.getKoin().get<NetworkState>()
        val navigator = AppNavigator(listOf(NetworkAddEntryScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) { NetworkAddEntryScreen().Content() }
            }
        }
        onNodeWithText("NFS").performClick()
        // Scrolls the form until the labelled field is in view, because fields may sit below the
        // visible area. It then clears the field before typing, so the new text replaces any
        // earlier value instead of being added to it.
        fun field(label: String, text: String) {
            onNode(hasScrollAction()).performScrollToNode(hasText(label))
            onNode(hasSetTextAction() and hasText(label)).apply { performTextClearance(); performTextInput(text) }
        }
        field(AppStrings.ui_link_address, "nfs.test")
        // Picks NFS version 3 by its formatted label; the saved extras below expect this version.
        onNodeWithText(AppStrings.storage_nfs_version_arg0.format(3)).performClick()
        field(AppStrings.storage_nfs_export, "srv")
        // An export without its leading slash is refused: the rule's message shows, nothing is saved.
        onNodeWithText(AppStrings.ui_save, useUnmergedTree = true).performClick()
        // A second node carrying the export hint means the refusal message has appeared next to
        // the field.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(AppStrings.storage_nfs_export_hint)).fetchSemanticsNodes().size > 1 }
        assertTrue(state.entries.isEmpty())
        field(AppStrings.storage_nfs_export, "/srv")
        field(AppStrings.storage_nfs_groups, "4, 27")
        field(AppStrings.storage_nfs_mount_port, "20048")
        onNodeWithText(AppStrings.ui_save, useUnmergedTree = true).performClick()
        // The save completes asynchronously, so the test polls the state for up to ten seconds.
        waitUntil(timeoutMillis = 10_000) { state.entries.isNotEmpty() }
        val network = state.entries.single().network
        // Only "nfs.test" was typed, so the ":2049" on the host is added by the form.
        assertEquals("NFS" to "nfs.test:2049", network.protocol to network.host)
        // The uid and gid fields were left empty and come out as 0. The text "4, 27" is parsed
        // into the list [4, 27].
        assertEquals(NfsDriveExtras(3, "/srv", 0, 0, listOf(4, 27), 20048), network.extras.nfs)
    }
}
