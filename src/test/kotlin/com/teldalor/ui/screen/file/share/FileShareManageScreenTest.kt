/*
 * Tests the screen that manages which devices may send files here. The first test writes two
 * devices straight into the database through Koin and composes the screen in the app theme, with a
 * navigator provided through LocalAppNavigator. It then filters, edits and bans devices, and polls
 * the database after each save because the writes finish asynchronously. The second test calls
 * FileShareManageScreen.visibleDevices directly on hand-built rows to check its ordering and both
 * filters.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.deviceReceiveShare.SelectAll
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.LocalAppNavigator
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class FileShareManageScreenTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun listsSendersFiltersEditsAndBans() = runComposeUiTest {
        // Rows are written before the screen is composed, so the first frame can already list
        // them.
        val queries = KoinPlatform.getKoin().get<TeldaLorDatabase>().deviceReceiveShareQueries
        // Device a has a receive path and is approved. Device b has an empty path, which the
        // screen counts as missing, and is waiting.
        queries.upsert("a", "Alpha", "/in/alpha", DeviceConnectType.APPROVED)
        queries.upsert("b", "Beta", "", DeviceConnectType.WAITING)
        // The back stack holds only this screen, and it is provided through LocalAppNavigator so
        // the screen's navigation calls resolve.
        val navigator = AppNavigator(listOf(FileShareManageScreen()))
        setContent {
            TeldaLorAppTheme { CompositionLocalProvider(LocalAppNavigator provides navigator) { FileShareManageScreen().Content() } }
        }
        onNodeWithText("Alpha").assertExists()
        // The missing-path filter hides Alpha because its path is set.
        onNodeWithText(AppStrings.ui_receive_path_missing).performClick()
        onNodeWithText("Alpha").assertDoesNotExist()
        // Editing the one without a path gives it one.
        onNodeWithTag("share-device-b").performClick()
        // The path field is found as the editable node showing the path label. It is cleared first
        // so the typed path replaces whatever it held.
        onNode(hasSetTextAction() and hasText(AppStrings.ui_path)).apply { performTextClearance(); performTextInput("/in/beta") }
        onNodeWithText(AppStrings.ui_save).performClick()
        // The save is asynchronous, so the test polls the table until b's row carries the new
        // path.
        waitUntil { queries.selectAll().executeAsList().first { it.id == "b" }.path == "/in/beta" }
        // Switching back to All lists device a again. The label can match more than one node, so
        // the first match is taken.
        onAllNodesWithText(AppStrings.ui_all)[0].performClick()
        // Banning clears the path.
        onNode(hasText(AppStrings.ui_device_banned) and hasAnyAncestor(hasTestTag("share-device-a"))).performClick()
        // A single ban sets both fields on a's row: the path becomes empty and the type becomes
        // PERMANENTLY_BANNED.
        waitUntil { queries.selectAll().executeAsList().first { it.id == "a" }.let { it.path == "" && it.connectionType == DeviceConnectType.PERMANENTLY_BANNED } }
    }

    @Test
    fun sortsByTypeThenNameAndFiltersByPathAndStatus() {
        // Each row has its own connection type, so the expected orders show the type ranking:
        // AUTO_CONNECT, APPROVED, WAITING, REJECTED.
        val rows = listOf(
            SelectAll("1", "zed", "/z", DeviceConnectType.REJECTED),
            SelectAll("2", "Bob", "", DeviceConnectType.WAITING),
            SelectAll("3", "amy", "/a", DeviceConnectType.APPROVED),
            SelectAll("4", "Kim", "/k", DeviceConnectType.AUTO_CONNECT),
        )
        // Reduces the filtered, sorted rows to their ids for compact comparison.
        fun ids(path: ShareReceivePathFilter, status: ShareReceiveStatusFilter) =
            FileShareManageScreen.visibleDevices(rows, path, status).map { it.id }
        assertEquals(listOf("4", "3", "2", "1"), ids(ShareReceivePathFilter.All, ShareReceiveStatusFilter.All))
        // ConfirmEach keeps APPROVED and WAITING (3, 2) and leaves out AUTO_CONNECT and REJECTED.
        assertEquals(listOf("3", "2"), ids(ShareReceivePathFilter.All, ShareReceiveStatusFilter.ConfirmEach))
        // Missing keeps only Bob, the row with an empty path.
        assertEquals(listOf("2"), ids(ShareReceivePathFilter.Missing, ShareReceiveStatusFilter.All))
        // REJECTED counts as Banned here, and zed has a path, so only row 1 passes both filters.
        assertEquals(listOf("1"), ids(ShareReceivePathFilter.Configured, ShareReceiveStatusFilter.Banned))
    }
}
