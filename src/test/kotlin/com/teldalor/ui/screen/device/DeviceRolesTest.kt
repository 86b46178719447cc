/*
 * Tests device permissions and roles in two ways. The first test goes straight through
 * DevicePermissionState, DeviceRoleState and the screen-level save helpers, then checks database
 * rows, query listeners and the role configuration version. The second test uses the composed role
 * screen: it opens the permission screen, creates a permission for a temporary folder, returns and
 * saves a role ticking it. Both get their states and database from Koin. The UI test builds its
 * own AppNavigator and renders only its top route.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.device.DevicePermissionState
import com.teldalor.ui.state.device.DeviceRoleState
import com.teldalor.utils.SyncSnapshotChangeNotifier
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class DeviceRolesTest {
    @get:Rule
    val app = FreshAppData()

    private val koin get() = KoinPlatform.getKoin()

    @Test
    fun permissionsAndARoleMadeEditedAndDeletedThroughTheStates() = runBlocking {
        val permissions = koin.get<DevicePermissionState>()
        val roles = koin.get<DeviceRoleState>()
        val database = koin.get<TeldaLorDatabase>()
        // Read before any change, so the last assertion can require that the version grew.
        val version = SyncSnapshotChangeNotifier.roleConfigurationVersion.value
        val changed = mutableSetOf<String>()
        // SQLDelight notifies a query's listeners when its tables change. These two listeners
        // record whether the permission table and the role–permission link table were written,
        // whatever role id the count query names.
        database.devicePermissionQueries.selectAll().addListener { changed += "permission" }
        database.deviceRoleDevicePermissionQueries.queryCountByDeviceRoleId(0).addListener { changed += "link" }
        permissions.create("/docs", "documents")
        permissions.create("/media", null)
        // Destructuring relies on the list keeping creation order: /docs first, then /media.
        val (docs, media) = permissions.permissions.toList()
        // Changes the first permission's path to /docs2 and keeps its name. The stored rows are
        // checked for /docs2 later.
        savePermission(docs, permissions, "/docs2", "documents")
        updatePermissionPosition(permissions, permissions.permissions[0].copy(read = true, rename = true))

        // A new role with both permissions: the role screen is popped and the role listed with its count.
        val navigator = AppNavigator(listOf(DeviceRoleScreen()))
        // onSave adds the saved role to the state's list, which the assertions below read back.
        val add = EditRoleScreen(onSave = { roles.roles.add(it) }).also { navigator.push(it) }
        add.permissionIds.addAll(listOf(docs.id, media.id))
        saveRole(add, database, "guest", "", navigator)
        // Saving pops the edit screen, leaving only DeviceRoleScreen.
        assertEquals(1, navigator.routes.size)
        // Both listeners fired, and only these two names were recorded.
        assertEquals(setOf("permission", "link"), changed)
        val guest = roles.roles.single()
        assertEquals("guest" to 2L, guest.name to guest.devicePermissionCount)
        val stored = database.devicePermissionQueries.selectByRoleId(guest.id).executeAsList()
        // /media never had read set, so it stays false.
        assertEquals(listOf("/docs2" to true, "/media" to false), stored.map { it.path to it.read })
        assertTrue(stored[0].rename && !stored[0].write)

        // Editing drops one permission: only the difference is written.
        val edit = EditRoleScreen(guest, onSave = { roles.roles[0] = it }).also { navigator.push(it) }
        // oldPermissionIds holds the previous selection and permissionIds the new one. Here media
        // is dropped, so the test expects that only media's link is removed and docs' link is
        // kept.
        edit.oldPermissionIds.addAll(listOf(docs.id, media.id))
        edit.permissionIds.add(docs.id)
        saveRole(edit, database, "guest", "", navigator)
        assertEquals(listOf(docs.id), database.deviceRoleDevicePermissionQueries.queryDevicePermissionIdByRoleId(guest.id).executeAsList())
        // The count reaches the list through onSave replacing roles[0].
        assertEquals(1L, roles.roles[0].devicePermissionCount)

        // A deleted permission leaves its roles; a deleted role leaves its permissions.
        permissions.delete(permissions.permissions[0], 0)
        refreshDeviceRole(roles)
        assertEquals(0L, roles.roles[0].devicePermissionCount)
        roles.delete(roles.roles[0], 0)
        assertTrue(roles.roles.isEmpty() && database.deviceRoleQueries.selectAll().executeAsList().isEmpty())
        // Deleting the role removes only the role; the unlinked /media permission row survives.
        assertEquals(listOf("/media"), database.devicePermissionQueries.selectAll().executeAsList().map { it.path })
        assertTrue(SyncSnapshotChangeNotifier.roleConfigurationVersion.value > version)
    }

    @Test
    fun roleScreenToPermissionScreenCreatesAPermissionAndSavesARoleWithIt() = runComposeUiTest {
        // The folder path serves both as the new permission's path and as the visible label
        // clicked later to tick it.
        val folder = Files.createTempDirectory("shared").toString()
        val navigator = AppNavigator(listOf(DeviceRoleScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    val top = navigator.routes.last() as AppScreenRoute
                    // key(top) restarts this block's composition whenever the top route changes,
                    // so each screen starts with fresh remembered state.
                    key(top) { top.Content() }
                }
            }
        }
        // Searches the unmerged tree so the text node itself is matched and clicked.
        onNodeWithText(AppStrings.ui_add, useUnmergedTree = true).performClick()
        onNodeWithText(AppStrings.ui_manage_permissions).performClick()

        onNodeWithText(AppStrings.ui_create_new_action, useUnmergedTree = true).performClick()
        // The path field may already hold text, so it is cleared before the folder path is typed.
        onNode(hasSetTextAction() and hasText(AppStrings.ui_path)).apply { performTextClearance(); performTextInput(folder) }
        onNodeWithText(AppStrings.ui_save, useUnmergedTree = true).performClick()
        waitUntil { koin.get<DevicePermissionState>().permissions.isNotEmpty() }
        onNodeWithText(AppStrings.ui_read).performClick()
        // The read flag is applied asynchronously; the test waits for it before leaving the
        // permission screen.
        waitUntil { koin.get<DevicePermissionState>().permissions[0].read }
        onNodeWithContentDescription(AppStrings.ui_return).performClick()

        // Back on the role: name it, tick the new permission and save.
        onNode(hasSetTextAction() and hasText(AppStrings.ui_role_name)).performTextInput("guest")
        // The new permission appears under its path on the role screen; clicking it ticks it for
        // this role.
        onNodeWithText(folder, useUnmergedTree = true).performClick()
        onNodeWithText(AppStrings.ui_save, useUnmergedTree = true).performClick()
        waitUntil { navigator.routes.size == 1 }
        val role = koin.get<DeviceRoleState>().roles.single()
        assertEquals("guest" to 1L, role.name to role.devicePermissionCount)
        // The role list's summary formats the count, here "1".
        onNodeWithText(AppStrings.ui_arg0_permissions_configured.format("1")).assertExists()
        val stored = koin.get<TeldaLorDatabase>().devicePermissionQueries.selectByRoleId(role.id).executeAsList().single()
        assertEquals(folder to true, stored.path to stored.read)
    }
}
