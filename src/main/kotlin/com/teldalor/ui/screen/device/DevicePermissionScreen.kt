/*
 * Manages the device permissions held by DevicePermissionState. Content owns the dialog flags and
 * runs each page callback as a coroutine on its scope. DevicePermissionsPage is a stateless layout
 * that hands each permission to a row, and PermissionItem turns a chip tap into a copy of the
 * permission with one right inverted. One dialog both adds and edits: a null editing value means
 * add, a permission means edit that one.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.db.DevicePermission
import com.teldalor.localization.getLocalizedComment
import com.teldalor.ui.components.dialog.DevicePermissionEditDialog
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.device.DevicePermissionState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings
import com.teldalor.ui.screen.device.`ComposableSingletons$DevicePermissionsScreenKt` as Singletons

/**
 * The path permissions roles are made of: add one (path and comment), edit it, tick its rights,
 * delete it after a confirm. Reached from [EditRoleScreen]'s "manage permissions".
 */
class DevicePermissionScreen : AppScreenRoute {

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val state: DevicePermissionState = koinInject()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // showEditor and editing are set together; the add button clears editing first, so a
        // permission from an earlier edit does not reach the add dialog.
        var showEditor by remember { mutableStateOf(false) }
        // The permission the dialog edits; null while it adds one.
        var editing by remember { mutableStateOf<DevicePermission?>(null) }
        // The row already sends the flipped permission, which goes straight to
        // updatePermissionPosition; delete and save are suspend calls, so each click launches on
        // scope.
        DevicePermissionsPage(
            permissions = state.permissions,
            emptyMessage = AppStrings.ui_no_available_permissions_configured,
            snackbarHostState = snackbarHostState,
            onBackClick = { navigator.pop() },
            onAddClick = { editing = null; showEditor = true },
            onPermissionClick = { scope.launch { updatePermissionPosition(state, it) } },
            onEditPermission = { editing = it; showEditor = true },
            onDeletePermission = { scope.launch { confirmAndDeletePermission(snackbarHostState, it, state) } },
        )
        if (showEditor) {
            // Read into a local val so the dialog and onSave use the same permission value for
            // this composition rather than the delegated var.
            val permission = editing
            // Here only onDismiss sets showEditor to false; onSave does not close the dialog
            // itself.
            DevicePermissionEditDialog(
                initialPermission = permission,
                onDismiss = { showEditor = false },
                onSave = { path, comment -> scope.launch { savePermission(permission, state, path, comment) } },
            )
        }
    }
}

/**
 * The permissions page: [onPermissionClick] gets a permission with one right flipped, [onEditPermission]
 * and [onDeletePermission] the permission of the row.
 */
@Composable
internal fun DevicePermissionsPage(
    permissions: List<DevicePermission>,
    emptyMessage: String,
    snackbarHostState: SnackbarHostState,
    onBackClick: () -> Unit,
    onAddClick: () -> Unit,
    onPermissionClick: (DevicePermission) -> Unit,
    onEditPermission: (DevicePermission) -> Unit,
    onDeletePermission: (DevicePermission) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stateless: the list and the snackbar host come from the caller, which also handles every
    // click.
    AppScaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = Singletons.`lambda$_677654536`,
                navigationIcon = { IconButton(onClick = onBackClick, content = Singletons.`lambda$_1905313640`) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = Singletons.`lambda$_753637187`,
                icon = Singletons.`lambda$_1803009188`,
                onClick = onAddClick,
            )
        },
    ) { padding ->
        GridList(
            modifier = Modifier.padding(padding),
            isEmpty = permissions.isEmpty(),
            emptyMessage = emptyMessage,
            fabPadding = gridListFabPadding,
        ) {
            // Built each time the grid content runs, then called per index with the item scope, so
            // each row reads permissions at its index.
            val itemContent = DevicePermissionItemContent(permissions, onPermissionClick, onEditPermission, onDeletePermission)
            // Permission ids are the keys and must be unique in the list; they keep rows in place
            // when one permission changes or is removed.
            items(permissions.size, key = { permissions[it].id }) { itemContent.invoke(this, it) }
        }
    }
}

/**
 * The permissions the page preview shows: none, so it shows the empty message.
 */
internal val previewPermissions: List<DevicePermission> = emptyList()

/**
 * One permission row: folder icon, path and comment, a chip per right that flips it through
 * [onToggleStatus], and edit and delete buttons.
 */
@Composable
internal fun PermissionItem(
    permission: DevicePermission,
    onToggleStatus: (DevicePermission) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each entry pairs a label, the current flag and a lambda that builds the flipped copy, which
    // is made only on tap. Example: with read false, tapping Read passes permission.copy(read =
    // true) with the other rights unchanged. useAll is flipped on its own like the others.
    val rights: List<Triple<String, Boolean, () -> DevicePermission>> = listOf(
        Triple(AppStrings.ui_all, permission.useAll) { permission.copy(useAll = !permission.useAll) },
        Triple(AppStrings.ui_read, permission.read) { permission.copy(read = !permission.read) },
        Triple(AppStrings.ui_write, permission.write) { permission.copy(write = !permission.write) },
        Triple(AppStrings.ui_remove, permission.remove) { permission.copy(remove = !permission.remove) },
        Triple(AppStrings.ui_rename, permission.rename) { permission.copy(rename = !permission.rename) },
    )
    ListItem(
        modifier = modifier,
        leadingContent = Singletons.`lambda$_1184190374`,
        headlineContent = { Text(permission.path) },
        supportingContent = {
            Column {
                // The comment line is left out when getLocalizedComment gives null.
                permission.getLocalizedComment()?.let { Text(it) }
                // FlowRow wraps the five chips onto more lines when the row is narrow.
                FlowRow {
                    // A chip does not change its own look: selected stays the permission's stored
                    // flag until the caller saves the copy and the list comes back changed.
                    rights.forEach { (label, on, flipped) ->
                        FilterChip(
                            selected = on,
                            modifier = Modifier.padding(horizontal = 4.dp),
                            label = { Text(label) },
                            onClick = { onToggleStatus(flipped()) },
                        )
                    }
                }
            }
        },
        trailingContent = {
            Row {
                // onEdit and onDelete take no argument, so whatever builds the row must bind the
                // row's permission into them.
                IconButton(onClick = onEdit, content = Singletons.`lambda$_1422499939`)
                IconButton(onClick = onDelete, content = Singletons.`lambda$556774292`)
            }
        },
    )
}
