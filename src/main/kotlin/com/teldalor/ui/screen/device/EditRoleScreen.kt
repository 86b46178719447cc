/*
 * Provides a navigation screen for adding a new device role or editing an existing one: its name,
 * its comment and the set of permission ids assigned to it. The selected ids live in two state
 * lists on the screen object. permissionIds is the working selection and oldPermissionIds is the
 * baseline loaded once from the database. Content builds a lazy grid with the two text fields and
 * a permissions header on top, followed by one row per permission from DevicePermissionState. The
 * back button checks isNotSave and either pops or shows a discard snackbar, while the save button
 * hands this screen and the current name and comment to saveRole.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.device.DeviceRole
import com.teldalor.db.DevicePermission
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.localization.getLocalizedComment
import com.teldalor.localization.getLocalizedName
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.device.DevicePermissionState
import com.teldalor.utils.calculateGridColumnCount
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * A null role puts the screen in add mode. This one value decides isEdit, the title text and
 * whether any stored permissions are loaded.
 */
class EditRoleScreen(
    internal val role: DeviceRole? = null,
    internal val onSave: (DeviceRole) -> Unit
) : AppScreenRoute {
    /**
     * Fixed at construction, so a screen instance never switches between add and edit mode.
     */
    internal val isEdit = role != null
    /**
     * Holds the ids currently ticked. It is kept on the screen object, not in composition, so the
     * selection survives leaving and re-entering Content, for example after pushing
     * DevicePermissionScreen. EditRoleScreenItemContent can reach it through the screen reference
     * it receives.
     */
    internal val permissionIds = mutableStateListOf<Long>()
    /**
     * Holds the ids stored for the role when loading finished. isNotSave compares it as an ordered
     * list, so [3, 5] against [5, 3] counts as a change.
     */
    internal val oldPermissionIds = mutableStateListOf<Long>()
    // Set once the stored permission ids have been loaded, so returning to this screen keeps the
    // current selections.
    private var permissionsLoaded = false
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val database: TeldaLorDatabase = koinInject()
        val permissionState: DevicePermissionState = koinInject()
        val scope = rememberCoroutineScope()
        val snackBarHostState = remember { SnackbarHostState() }
        // Add mode uses -1. The id keys both the saved text state and the load effect, so a
        // different role starts with fresh fields; -1 is never queried because add mode returns
        // early below.
        val roleId = role?.id ?: -1L
        // rememberSaveable keeps the typed name across recreation. The initial value is the role's
        // localized name, or empty in add mode.
        val (name, setName) = rememberSaveable(roleId) { mutableStateOf(role?.getLocalizedName() ?: "") }
        // A role whose localized comment is null starts with an empty field, matching how
        // isNotSave treats a null comment.
        val (comment, setComment) = rememberSaveable(roleId) { mutableStateOf(role?.getLocalizedComment() ?: "") }
        // Load the permissions currently assigned to the role being edited
        LaunchedEffect(roleId){
            // The guard stops a re-run of this effect on return to the screen from overwriting the
            // selection the user has already changed.
            if (!isEdit || permissionsLoaded) return@LaunchedEffect
            // Clearing both lists first means the ids are never appended twice.
            permissionIds.clear()
            oldPermissionIds.clear()
            val ids = database.deviceRoleDevicePermissionQueries
                .queryDevicePermissionIdByRoleId(roleId).executeAsListAwait()
            // Both lists get the same ids, so right after loading isNotSave sees no permission
            // change.
            permissionIds.addAll(ids)
            oldPermissionIds.addAll(ids)
            // The flag is set only after both lists are filled.
            permissionsLoaded = true
        }
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (role == null) AppStrings.ui_add_role else AppStrings.ui_edit_role) },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (isNotSave(name, comment)) {
                                    // The snackbar work runs in the composition's scope because a
                                    // click handler cannot suspend.
                                    scope.launch {
                                        showDiscardSnackbar(snackBarHostState, navigator)
                                    }
                                } else {
                                    // With nothing unsaved, the screen leaves immediately without
                                    // asking.
                                    navigator.pop()
                                }
                            },
                            content = { Icon(imageVector = Icons.Default.ArrowBack, contentDescription = AppStrings.cd_back) }
                        )
                    }
                )
            },
            snackbarHost = { SnackbarHost(snackBarHostState) },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    text = { Text(AppStrings.ui_save) },
                    icon = { Icon(Icons.Default.Check, contentDescription = AppStrings.ui_save) },
                    onClick = {
                        scope.launch { saveRole(this@EditRoleScreen, database, name, comment, navigator) }
                    }
                )
            },
            content = { innerPadding ->
                BoxWithConstraints(modifier = Modifier.padding(innerPadding)) {
                    val width = maxWidth
                    // The same count drives the grid columns and the full-width spans below, so
                    // both always agree.
                    val columnCount = calculateGridColumnCount(width, maxHeight)
                    LazyVerticalGrid(columns = GridCells.Fixed(columnCount)) {
                        // Spanning every column keeps the form on one full row. With 3 columns
                        // this is GridItemSpan(3).
                        item(span = { GridItemSpan(columnCount) }) {
                            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                                // The name is required: while it is empty, the field shows the
                                // error state and the supporting message.
                                TextField(
                                    value = name,
                                    modifier = Modifier.fillMaxWidth(),
                                    onValueChange = setName,
                                    label = { Text(AppStrings.ui_role_name) },
                                    trailingIcon = {
                                        if (name.isNotEmpty()) {
                                            IconButton(
                                                onClick = { setName("") },
                                                content = { Icon(Icons.Default.Clear, AppStrings.ui_clear) }
                                            )
                                        }
                                    },
                                    supportingText = { if (name.isEmpty()) Text(AppStrings.ui_role_name_cannot_empty) },
                                    isError = name.isEmpty()
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                // The comment is optional, so this field has no error state.
                                TextField(
                                    value = comment,
                                    modifier = Modifier.fillMaxWidth(),
                                    onValueChange = setComment,
                                    label = { Text(AppStrings.ui_comment) },
                                    trailingIcon = {
                                        if (comment.isNotEmpty()) {
                                            IconButton(
                                                onClick = { setComment("") },
                                                content = { Icon(Icons.Default.Clear, AppStrings.ui_clear) }
                                            )
                                        }
                                    }
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                            }
                        }
                        item(span = { GridItemSpan(columnCount) }) {
                            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ){
                                    Text(AppStrings.ui_permissions)
                                    // Managing permissions pushes a separate screen. The current
                                    // selection stays in permissionIds while that screen is open.
                                    TextButton(
                                        onClick = { navigator.push(DevicePermissionScreen()) },
                                        content = { Text(AppStrings.ui_manage_permissions) }
                                    )
                                }
                                Text(
                                    text = AppStrings.ui_click_permissions_below_select,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(bottom = 8.dp)
                                )
                            }
                        }
                        // The row builder receives the permission list, this screen, the scope and
                        // the state, so each row can read and change the selection lists.
                        val itemContent = EditRoleScreenItemContent(permissionState.permissions, this@EditRoleScreen, scope, permissionState)
                        // Rows are keyed by permission id so they keep their identity when the
                        // list changes. Compose's lazy grid rejects duplicate keys, so ids in
                        // permissions must be unique.
                        items(permissionState.permissions.size, key = { permissionState.permissions[it].id }) { itemContent.invoke(this, it) }
                    }
                }
            }
        )
    }

    /**
     * Renders one permission as a list row: the path as headline, five flag chips and a Done icon
     * when isChecked. A click anywhere on the row calls onClick. Each chip would pass a copy of
     * the permission with one flag flipped to onToggleStatus. Because every chip has enabled =
     * false, the chips only display the flags here.
     */
    @Composable
    fun PermissionItem(
        isChecked: Boolean,
        permission: DevicePermission,
        onToggleStatus: (DevicePermission) -> Unit,
        onClick: () -> Unit
    ) {
        ListItem(
            modifier = Modifier.clickable(
                onClick = onClick
            ),
            headlineContent = {
                Text(permission.path, style = MaterialTheme.typography.titleMedium)
            },
            supportingContent = {
                FlowRow {
                    // One shape and one modifier are shared by all five chips so they look and
                    // align the same within the flowing row.
                    val shape = RoundedCornerShape(25.dp)
                    val chipModifier =
                        Modifier.padding(horizontal = 4.dp).align(Alignment.CenterVertically)
                    FilterChip(
                        selected = permission.useAll,
                        modifier = chipModifier,
                        shape = shape,
                        label = { Text(AppStrings.ui_all) },
                        onClick = {
                            onToggleStatus(permission.copy(useAll = !permission.useAll))
                        },
                        enabled = false,
                    )
                    FilterChip(
                        selected = permission.read,
                        modifier = chipModifier,
                        shape = shape,
                        label = { Text(AppStrings.ui_read) },
                        onClick = {
                            onToggleStatus(permission.copy(read = !permission.read))
                        },
                        enabled = false
                    )
                    FilterChip(
                        selected = permission.write,
                        modifier = chipModifier,
                        shape = shape,
                        label = { Text(AppStrings.ui_write) },
                        onClick = {
                            onToggleStatus(permission.copy(write = !permission.write))
                        },
                        enabled = false
                    )
                    FilterChip(
                        selected = permission.remove,
                        modifier = chipModifier,
                        shape = shape,
                        label = { Text(AppStrings.ui_remove) },
                        onClick = {
                            onToggleStatus(permission.copy(remove = !permission.remove))
                        },
                        enabled = false
                    )
                    FilterChip(
                        selected = permission.rename,
                        modifier = chipModifier,
                        shape = shape,
                        label = { Text(AppStrings.ui_rename) },
                        onClick = {
                            onToggleStatus(permission.copy(rename = !permission.rename))
                        },
                        enabled = false
                    )
                }
            },
            leadingContent = if (isChecked) {
                {
                    // The Done icon has no content description, so it is treated as decorative.
                    Icon(
                        imageVector = Icons.Default.Done,
                        contentDescription = null
                    )
                }
            } else null
        )
    }

    // True when the form holds changes that have not been saved yet
    private fun isNotSave(name: String, comment: String): Boolean {
        // In edit mode, a change is any difference from the role's name, its comment (null counts
        // as empty) or the loaded ids. isEdit is true only when role is non-null, so role!! holds
        // and the later role use is smart-cast. In add mode, any typed text or any selected
        // permission counts. For example, editing a role with comment null while the field is
        // empty compares "" with "" and finds no change.
        return if (isEdit) name != role!!.getLocalizedName() ||
                comment != (role.getLocalizedComment() ?: "") ||
                permissionIds.toList() != oldPermissionIds.toList()
        else name.isNotEmpty() || comment.isNotEmpty() || permissionIds.isNotEmpty()
    }
}
