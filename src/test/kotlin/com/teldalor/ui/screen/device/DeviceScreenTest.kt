/*
 * Tests the device screen against saved database rows and the live socket device list. Device
 * cards are counted through their "device:" test-tag prefix. The first test searches, filters by
 * type, renames, deletes through the snackbar action and grants server access to a batch. The
 * second test deletes client access in a batch and connects a selected live device whose port is
 * closed. The third test calls buildDeviceDisplayItems directly on plain lists. The Compose tests
 * poll with waitUntil, because database writes and UI updates finish asynchronously.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.TeldaLorAppTheme
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasContentDescription
import org.junit.Rule
import com.teldalor.service.data.ConnectType
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class DeviceScreenTest {
    @get:Rule
    val app = FreshAppData()

    private val koin get() = KoinPlatform.getKoin()

    @Test
    fun searchTypeFilterRenameDeleteAndBatchServerAccess() = runComposeUiTest {
        val database = koin.get<TeldaLorDatabase>()
        database.deviceQueries.upsert("a", "alpha", "JVM")
        database.deviceQueries.upsert("b", "beta", "JVM")
        database.deviceQueries.upsert("p", "phone", "Android")
        // A scanned live device with no database row; it is the fourth card next to a, b and p.
        koin.get<DeviceState>().socketDevices.add(SocketDevice("s", "scanned", "127.0.0.1", DeviceType.JVM))
        val navigator = AppNavigator(listOf(DeviceScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    val top = navigator.routes.last() as AppScreenRoute
                    key(top) { top.Content() }
                }
            }
        }
        // Four cards: three saved devices plus the one live-only device.
        waitUntil { onAllNodes(hasTestTagPrefix()).fetchSemanticsNodes().size == 4 }

        // Search by name, then reset.
        onNodeWithContentDescription(AppStrings.ui_search_devices).performClick()
        // "ALP" in capitals is expected to match "alpha", so only device:a remains after
        // confirming.
        onNodeWithTag("search-dialog:input").performTextInput("ALP")
        onNodeWithTag("search-dialog:confirm").performClick()
        waitUntil { onAllNodes(hasTestTagPrefix()).fetchSemanticsNodes().size == 1 }
        onNodeWithTag("device:a").assertExists()
        onNodeWithContentDescription(AppStrings.ui_search_devices).performClick()
        onNodeWithText(AppStrings.ui_reset).performClick()

        // Type filter: Android shows the phone only.
        onNodeWithText(DeviceType.Android.name).performClick()
        waitUntil { onAllNodes(hasTestTagPrefix()).fetchSemanticsNodes().size == 1 }
        onNodeWithTag("device:p").assertExists()
        // The chosen type is expected to be stored, since loadServerDeviceType reads Android back.
        assertEquals(DeviceType.Android, loadServerDeviceType(koin.get()))
        // Back to all types; the next wait expects all four cards again.
        onNodeWithText(AppStrings.ui_all).performClick()

        // Rename a plain saved device.
        waitUntil { onAllNodes(hasTestTagPrefix()).fetchSemanticsNodes().size == 4 }
        // Looks for the edit icon among this card's own children. filterToOne fails if the card
        // has none or several with that description.
        onNodeWithTag("device:b").onChildren().filterToOne(hasContentDescription(AppStrings.ui_edit)).performClick()
        // The rename dialog is expected to hold a single text field; onNode fails if several
        // match.
        onNode(hasSetTextAction()).apply { performTextClearance(); performTextInput("bravo") }
        onNodeWithText(AppStrings.ui_save).performClick()
        waitUntil { database.deviceQueries.queryById("b").executeAsOne().name == "bravo" }
        // The database and the rendered card update separately, so each is awaited.
        waitUntil { onAllNodesWithText("bravo").fetchSemanticsNodes().isNotEmpty() }

        // Delete asks first; only the snackbar's action deletes.
        onNodeWithTag("device:p").onChildren().filterToOne(hasContentDescription(AppStrings.ui_delete)).performClick()
        onNodeWithText(AppStrings.ui_delete, useUnmergedTree = true).performClick()
        waitUntil { database.deviceQueries.queryById("p").executeAsOneOrNull() == null }

        // Select two devices and give them server access with a connect type.
        onNodeWithContentDescription(AppStrings.ui_enter_multi_select_mode).performClick()
        onNodeWithTag("device:a").performClick()
        onNodeWithTag("device:b").performClick()
        // The header reports the selection count, formatted as "2".
        onNodeWithText(AppStrings.ui_arg0_devices_selected.format("2")).assertExists()
        onNodeWithText(AppStrings.ui_server_access).performClick()
        // The approved label can appear more than once in the dialog; the first match is taken.
        onAllNodesWithText(DeviceConnectType.APPROVED.displayText())[0].performClick()
        onNodeWithText(AppStrings.ui_save).performClick()
        waitUntil {
            // Access rows are keyed by device id and the category name, and store the connect type
            // by its enum name.
            listOf("a", "b").all { database.deviceConnectQueries.select(it, DeviceCategory.SERVER.name).executeAsOneOrNull()?.connectType == "APPROVED" }
        }
        // Each of the two devices then shows the server device label.
        waitUntil { onAllNodesWithText(AppStrings.ui_server_device).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun batchBarDeletesClientAccessAndConnectsSelected() = runComposeUiTest {
        val database = koin.get<TeldaLorDatabase>()
        val deviceState = koin.get<DeviceState>()
        database.deviceQueries.upsert("a", "alpha", "JVM")
        database.deviceQueries.upsert("b", "beta", "JVM")
        // alpha gets both SERVER and CLIENT access, beta only CLIENT; the deletion step below
        // relies on that difference.
        database.deviceConnectQueries.upsertAccess("a", DeviceCategory.SERVER.name, "APPROVED", -1)
        listOf("a", "b").forEach { database.deviceConnectQueries.upsertAccess(it, DeviceCategory.CLIENT.name, "APPROVED", -1) }
        // A live device whose device server does not answer: its connect fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        // A live copy of alpha on loopback, using the closed port as its https port and starting
        // unconnected.
        deviceState.socketDevices.add(SocketDevice("a", "alpha", InetAddress.getLoopbackAddress().hostAddress, DeviceType.JVM, ConnectType.UnConnect, httpsPort = closedPort))
        val navigator = AppNavigator(listOf(DeviceScreen()))
        setContent {
            // Renders DeviceScreen directly instead of the navigator's top route.
            TeldaLorAppTheme { CompositionLocalProvider(LocalAppNavigator provides navigator) { DeviceScreen().Content() } }
        }
        // Two cards: live "a" shares its id with saved "a" and merges into one card beside beta.
        waitUntil { onAllNodes(hasTestTagPrefix()).fetchSemanticsNodes().size == 2 }

        // Delete client access of both, after the confirm: beta had no other access and goes.
        onNodeWithContentDescription(AppStrings.ui_enter_multi_select_mode).performClick()
        onNodeWithTag("device:a").performClick()
        onNodeWithTag("device:b").performClick()
        onNodeWithText(AppStrings.ui_delete_client_access).performClick()
        onNodeWithText(AppStrings.ui_delete, useUnmergedTree = true).performClick()
        // beta's client access was its only access row, so the whole device row is expected to go.
        waitUntil { database.deviceQueries.queryById("b").executeAsOneOrNull() == null }
        assertEquals(null, database.deviceConnectQueries.select("a", DeviceCategory.CLIENT.name).executeAsOneOrNull())
        // alpha loses client access but keeps its row, since it still has server access.
        assertEquals("alpha", database.deviceQueries.queryById("a").executeAsOne().name)

        // Connect selected reaches the live device; the snackbar counts the connected ones.
        waitUntil { onAllNodes(hasTestTagPrefix()).fetchSemanticsNodes().size == 1 }
        onNodeWithContentDescription(AppStrings.ui_enter_multi_select_mode).performClick()
        onNodeWithTag("device:a").performClick()
        onNodeWithText(AppStrings.ui_connect_selected).performClick()
        // "0 of 1": the single selected device fails to connect. Five seconds allow for the
        // connection attempt.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(AppStrings.ui_connected_arg0_of_arg1_devices.format("0", "1")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(ConnectType.Fail, deviceState.socketDevices.single().connectType)
    }

    @Test
    fun displayItemsMergeSavedAndLiveDevicesAndFilterByNameAndType() {
        val saved = listOf(Device("a", "Alpha", "JVM"), Device("p", "Phone", "Android"))
        val live = listOf(SocketDevice("a", "Alpha", "h", DeviceType.JVM), SocketDevice("n", "New one", "h", DeviceType.JS))
        // Arguments in order: saved devices, two empty lists, live devices, a list holding the
        // phone, an empty query and no type filter. The expected order is saved devices first,
        // then live-only ones, and only saved devices are manageable.
        val all = buildDeviceDisplayItems(saved, emptyList(), emptyList(), live, listOf(saved[1]), "", null)
        assertEquals(listOf("a" to true, "p" to true, "n" to false), all.map { it.id to it.isManageable })
        // alpha is both saved and live: an outgoing connection is expected and no incoming one.
        assertEquals(listOf(true, false), listOf(all[0].hasOutgoingConnection, all[0].hasIncomingConnection))
        // The phone is in the fifth list, and it is the device expected to show an incoming
        // connection.
        assertEquals(true, all[1].hasIncomingConnection)
        // " NEW", with a leading space and in capitals, is still expected to match "New one".
        assertEquals(listOf("n"), buildDeviceDisplayItems(saved, emptyList(), emptyList(), live, emptyList(), " NEW", null).map { it.id })
        assertEquals(listOf("p"), buildDeviceDisplayItems(saved, emptyList(), emptyList(), live, emptyList(), "", DeviceType.Android).map { it.id })
    }
}

/**
 * Matches nodes whose test tag begins with "device:". getOrNull returns null for untagged nodes,
 * so those never match, and "device card" names the matcher in failure messages.
 */
private fun hasTestTagPrefix() = androidx.compose.ui.test.SemanticsMatcher("device card") {
    it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("device:") == true
}
