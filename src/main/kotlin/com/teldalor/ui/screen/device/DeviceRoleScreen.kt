/*
 * Shows the device roles as a searchable grid with an add button, and reads the roles again each
 * time the screen is entered. Content takes DeviceRoleState from Koin and derives the visible rows
 * from a committed search text, which is kept apart from the draft that the search dialog edits.
 * The add button pushes EditRoleScreen, whose onSave appends straight into state.roles.
 * DeviceRoleItemContent builds the rows, and RoleItem draws one role as a clickable list row with
 * a delete button.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.UserPlus
import com.teldalor.data.device.DeviceRole
import com.teldalor.localization.getLocalizedComment
import com.teldalor.localization.getLocalizedName
import com.teldalor.ui.components.dialog.SearchDialog
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.device.DeviceRoleState
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * 角色列表页面。
 */
class DeviceRoleScreen : AppScreenRoute {

    @Composable
    override fun Content() {
        // The navigator is used to pop back from the top bar and to push the edit screen from the
        // add button.
        val navigator = LocalAppNavigator.currentOrThrow
        // The add callback and the row builder are both given this state object, so they change
        // the same roles list that the filter reads.
        val state: DeviceRoleState = koinInject()
        val scope = rememberCoroutineScope()
        // remember keeps one host across recompositions, and the host is passed to the row builder
        // so row actions can show messages in this scaffold.
        val snackbarHostState = remember { SnackbarHostState() }
        // rememberSaveable keeps the dialog flag and both texts through configuration changes.
        var showSearchDialog by rememberSaveable { mutableStateOf(false) }
        // This is the committed filter, and only onSearch or the reset path changes it.
        var searchText by rememberSaveable { mutableStateOf("") }
        // This is the text being edited in the dialog; opening the dialog copies searchText into
        // it, so an edit that is cancelled never touches the filter.
        var searchDraft by rememberSaveable { mutableStateOf("") }
        // Permission edits change the counts shown here, so the roles are read again on entry.
        LaunchedEffect(Unit) { refreshDeviceRole(state) }
        // remember with no keys keeps a single derived instance, and derivedStateOf runs again
        // when the snapshot state it reads changes, such as searchText.
        val filteredRoles by remember {
            derivedStateOf {
                // A blank filter returns state.roles itself, unfiltered; onSearch trims the draft,
                // so a query of spaces alone also shows every role.
                if (searchText.isBlank()) {
                    state.roles
                } else {
                    // A role matches on its localized name or comment, ignoring case; for example
                    // "adm" matches a name "Admin", and a role with a null comment can match only
                    // on its name.
                    state.roles.filter { role ->
                        role.getLocalizedName().contains(searchText, ignoreCase = true) ||
                            (role.getLocalizedComment()?.contains(searchText, ignoreCase = true) ?: false)
                    }
                }
            }
        }
        // isEmpty comes from the filtered list, so a search with no hits shows the same empty
        // state as having no roles; the grid keys are role ids, which the lazy grid requires to be
        // unique.
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(text = AppStrings.ui_device_role) },
                    navigationIcon = {
                        IconButton(
                            onClick = { navigator.pop() },
                            content = { Icon(Lucide.ArrowLeft, AppStrings.cd_back) }
                        )
                    },
                    actions = {
                        IconButton(
                            onClick = {
                                searchDraft = searchText
                                showSearchDialog = true
                            },
                            content = { Icon(Lucide.Search, AppStrings.ui_search) }
                        )
                    }
                )
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    text = { Text(text = AppStrings.ui_add) },
                    icon = { Icon(Lucide.UserPlus, null) },
                    onClick = {
                        navigator.push(
                            EditRoleScreen(onSave = { state.roles.add(it) })
                        )
                    }
                )
            },
            content = { paddingValues ->
                GridList(modifier = Modifier.padding(paddingValues), isEmpty = filteredRoles.isEmpty(), fabPadding = gridListFabPadding, content = {
                    val itemContent = DeviceRoleItemContent(filteredRoles, this@DeviceRoleScreen, navigator, state, scope, snackbarHostState)
                    items(filteredRoles.size, key = { filteredRoles[it].id }) { itemContent.invoke(this, it) }
                })
                // 搜索
                if (showSearchDialog) {
                    // onSearch commits the trimmed draft, onDismiss only hides the dialog and
                    // leaves the current filter in place, and onDismissRequest clears both texts,
                    // which removes the filter.
                    SearchDialog(
                        title = AppStrings.ui_search_roles,
                        searchText = searchDraft,
                        hint = AppStrings.ui_character_name_remarks,
                        onValueChange = {
                            searchDraft = it
                        },
                        onSearch = {
                            searchText = searchDraft.trim()
                            showSearchDialog = false
                        },
                        onDismiss = {
                            showSearchDialog = false
                        },
                        confirmLabel = AppStrings.ui_search,
                        dismissLabel = AppStrings.ui_reset,
                        onDismissRequest = {
                            searchText = ""
                            searchDraft = ""
                            showSearchDialog = false
                        },
                    )
                }
            }
        )
    }

    /** 角色列表项：显示角色名称、备注、权限数量、编辑删除操作 */
    @Composable
    internal fun RoleItem(
        role: DeviceRole,
        onEdit: () -> Unit,
        onDelete: () -> Unit
    ) {
        // The comment is read once; when it is null or empty, supportingContent is null, so the
        // row has no second line at all instead of an empty Text.
        val comment = role.getLocalizedComment()
        // Tapping anywhere on the row calls onEdit, while the trash button calls onDelete; the
        // overline puts the role's permission count into a localized template.
        ListItem(
            modifier = Modifier.clickable(onClick = onEdit),
            headlineContent = {
                Text(text = role.getLocalizedName())
            },
            supportingContent = if (comment.isNullOrEmpty()) null else {
                {
                    // comment is non-null here, because this lambda exists only when the
                    // null-or-empty check above fails.
                    Text(text = comment)
                }
            },
            overlineContent = {
                Text(text = AppStrings.ui_arg0_permissions_configured.format(role.devicePermissionCount.toString()))
            },
            trailingContent = {
                IconButton(onClick = onDelete, content = { Icon(Lucide.Trash2, AppStrings.ui_delete) })
            }
        )
    }
}
