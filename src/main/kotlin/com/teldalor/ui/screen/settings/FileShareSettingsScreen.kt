/*
 * Shows and edits the file-sharing settings as a grid whose rows each span the full width, so it
 * lays out as a single column. Every row reads a flow from SettingsState through collectAsState
 * and either writes back at once through a setter or sets a local flag that opens one of the
 * dialogs after the scaffold. Each dialog writes its result through a SettingsState setter and
 * clears its own flag. A port change is validated in a text dialog and, when the HTTP server in
 * FileShareState is running, passes it to restartShareFileServer before the setting is saved. The
 * access-key switch and the private key dialog share the enableAccessKeyAfterEdit flag, so turning
 * the key on without a valid value sends the user through the editor first.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.Local
import com.teldalor.localization.getLocalizedName
import com.teldalor.extensions.randomString
import com.teldalor.service.http.FileShareAccessKeyConfig
import com.teldalor.service.http.isValidFileShareAccessKeyValue
import com.teldalor.ui.components.dialog.DeviceRoleSelectionDialog
import com.teldalor.ui.components.dialog.EasyFileSharePathSelectorDialog
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.ui.state.file.FileShareState
import androidx.compose.runtime.produceState
import com.teldalor.ui.components.dialog.PathSelectorDialog
import com.teldalor.ui.components.dialog.TextFieldDialog
import com.teldalor.ui.components.fields.PasswordOutlinedTextField
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.model.buildDeviceRoleOptionsUiState
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.screen.device.DeviceRoleScreen
import com.teldalor.ui.state.device.DeviceRoleState
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

class FileShareSettingsScreen : AppScreenRoute {
    /**
     * Keeps the route key that the AppScreenRoute interface provides by default and only restates
     * it as an explicit override.
     */
    override val routeKey: String get() = super.routeKey

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val settings = koinInject<SettingsState>()
        val roles = koinInject<DeviceRoleState>()
        val fileShareState = koinInject<FileShareState>()
        val sharePaths = settings.easyFileShareSharePaths.collectAsState()
        // The producer is keyed on the current list of paths, so it runs presetShareFiles again
        // whenever that list changes. It is given the State object itself rather than its value.
        // Until the producer sets a value, presetFiles holds an empty list, so the path selector
        // can open with nothing preselected.
        val presetFiles = produceState(emptyList(), sharePaths.value) { presetShareFiles(sharePaths) }
        // This flag is kept as a plain State and read through .value, unlike the delegated flags
        // below, so the code that opens and closes the selector uses showSharePathSelector.value.
        val showSharePathSelector = remember { mutableStateOf(false) }
        val snackbarHostState = remember { SnackbarHostState() }
        val coroutineScope = rememberCoroutineScope()

        val fileShareEnabled by settings.fileShareEnabled.collectAsState()
        val fileSharePort by settings.fileSharePort.collectAsState()
        val accessKeyConfig by settings.fileShareAccessKeyConfig.collectAsState()
        val autoAuthorize by settings.fileShareAutoAuthorizeDeviceConnect.collectAsState()
        val autoAuthorizeRoleId by settings.fileShareAutoAuthorizeRoleId.collectAsState()
        val autoConnectEnabled by settings.fileShareAccountDeviceAutoConnectEnabled.collectAsState()
        val remoteOpenConfirmEnabled by settings.remoteOpenConfirmEnabled.collectAsState()
        val remoteOpenDownloadDirectory by settings.remoteOpenDownloadDirectory.collectAsState()
        // A blank setting is shown as the cache path, but the stored setting stays blank. The
        // directory selector also opens at this display path, so a blank setting opens it in the
        // cache directory.
        val remoteOpenDownloadDirectoryForDisplay = remoteOpenDownloadDirectory.ifBlank { PathUtils.getCachePath() }
        // Looks up the stored role id in the current role list. If the id matches no role, for
        // example because that role was deleted or the list is empty, autoAuthorizeRole is null
        // and the name falls back to the tourists string.
        val autoAuthorizeRole = roles.roles.firstOrNull { it.id == autoAuthorizeRoleId }
        val autoAuthorizeRoleName = autoAuthorizeRole
            ?.getLocalizedName()
            ?: AppStrings.ui_tourists

        var showEditPortDialog by remember { mutableStateOf(false) }
        var showAutoAuthorizeRoleDialog by remember { mutableStateOf(false) }
        var showRemoteOpenDirectorySelector by remember { mutableStateOf(false) }
        var showAccessKeyDialog by remember { mutableStateOf(false) }
        // This is true only while the key editor is open because the enable switch was turned on
        // without a valid value. A save then stores the key as enabled. Cancelling or saving
        // resets it.
        var enableAccessKeyAfterEdit by remember { mutableStateOf(false) }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.settings_file_share_title) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                            )
                        }
                    }
                )

            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState)
            },
        ) { innerPadding ->
            GridList(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // The span of maxLineSpan makes every item fill the whole row, so however many
                // columns GridList uses, the settings stack one per line.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.settings_file_share_enable) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 4.dp),
                        supportingContent = {},
                        trailingContent = {
                            Switch(checked = fileShareEnabled, onCheckedChange = { newValue ->
                                coroutineScope.launch {
                                    // The switch's checked state comes only from the
                                    // fileShareEnabled flow, so it moves only when that setting
                                    // changes. The tap is handed to confirmFileShareToggle in a
                                    // coroutine tied to this screen's composition, along with the
                                    // snackbar host it can report to.
                                    confirmFileShareToggle(
                                        snackbarHostState,
                                        newValue,
                                        settings
                                    )
                                }
                            })
                        }
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.ui_port_number) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        supportingContent = {
                            Text(AppStrings.ui_current_port_arg0.format(fileSharePort.toString()))
                        },
                        trailingContent = {
                            IconButton(
                                onClick = { showEditPortDialog = true }
                            ) {
                                // The pencil only raises showEditPortDialog. The port is validated
                                // and saved by the dialog that opens further down.
                                Icon(Icons.Filled.Edit, contentDescription = AppStrings.ui_modify_service_port)
                            }
                        }
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.settings_file_share_access_key_enable) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        supportingContent = {},
                        trailingContent = {
                            Switch(
                                checked = accessKeyConfig.enabled,
                                onCheckedChange = { enabled ->
                                    // Turning the key on without a usable value opens the editor first
                                    if (enabled && !accessKeyConfig.hasValidValue()) {
                                        // The switch stays off here because its checked state
                                        // follows accessKeyConfig.enabled. Enabling happens later
                                        // in the dialog's onConfirm, where this flag forces
                                        // enabled to true.
                                        enableAccessKeyAfterEdit = true
                                        showAccessKeyDialog = true
                                    } else {
                                        // Turning the key off, or on when the stored value is
                                        // already valid, copies the current config with only the
                                        // enabled flag changed. The key value stays as it is.
                                        settings.setFileShareAccessKeyConfig(accessKeyConfig.copy(enabled = enabled))
                                    }
                                }
                            )
                        }
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.ui_access_key) },
                        supportingContent = {
                            Text(
                                if (accessKeyConfig.value.isBlank()) AppStrings.ui_access_key_not_set else "••••••••"
                            )
                        },
                        trailingContent = {
                            IconButton(
                                onClick = {
                                    enableAccessKeyAfterEdit = false
                                    showAccessKeyDialog = true
                                }
                            ) {
                                // Clearing the flag before opening the editor means a save from
                                // here keeps whatever enabled state the config already has.
                                Icon(Icons.Filled.Edit, contentDescription = AppStrings.ui_enter_access_key)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable {
                                // Tapping the row itself behaves like the pencil: it edits the
                                // value and leaves the enabled state alone.
                                enableAccessKeyAfterEdit = false
                                showAccessKeyDialog = true
                            }
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.settings_file_share_auto_authorize_device_connect) },
                        supportingContent = {},
                        trailingContent = {
                            Switch(
                                checked = autoAuthorize,
                                onCheckedChange = settings::setFileShareAutoAuthorizeDeviceConnect
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.settings_file_share_account_device_auto_connect) },
                        supportingContent = {},
                        trailingContent = {
                            Switch(
                                checked = autoConnectEnabled,
                                onCheckedChange = settings::setFileShareAccountDeviceAutoConnectEnabled
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.ui_device_role) },
                        supportingContent = {
                            Text(AppStrings.ui_current_role_arg0.format(autoAuthorizeRoleName))
                        },
                        trailingContent = {
                            Row {
                                // The role picker is disabled while there are no roles, and so is
                                // the row's click handler below. The manage button stays enabled
                                // so that roles can be created.
                                IconButton(
                                    onClick = { showAutoAuthorizeRoleDialog = true },
                                    enabled = roles.roles.isNotEmpty(),
                                ) {
                                    Icon(Icons.Filled.Edit, contentDescription = null)
                                }
                                // The roles are made on the role screen; new ones show here at once.
                                IconButton(onClick = { navigator.push(DeviceRoleScreen()) }) {
                                    Icon(Icons.Filled.ManageAccounts, contentDescription = AppStrings.ui_manage_roles)
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable(enabled = roles.roles.isNotEmpty()) {
                                // This path is only reachable when at least one role exists, which
                                // matches the enabled argument of the clickable modifier.
                                showAutoAuthorizeRoleDialog = true
                            }
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.settings_file_share_preset_share_paths) },
                        supportingContent = { Text(sharePaths.value.joinToString("\n")) },
                        trailingContent = {
                            IconButton(onClick = { showSharePathSelector.value = true }) {
                                // Opens the path selector, which starts from presetFiles, the
                                // selection produced from the stored paths.
                                Icon(Icons.Filled.Edit, contentDescription = AppStrings.settings_file_share_preset_share_paths)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.settings_file_share_remote_open_confirm) },
                        supportingContent = {},
                        trailingContent = {
                            Switch(
                                checked = remoteOpenConfirmEnabled,
                                onCheckedChange = settings::setRemoteOpenConfirmEnabled
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                    )
                }

                item(span = { GridItemSpan(maxLineSpan) }) {
                    ListItem(
                        headlineContent = { Text(AppStrings.settings_file_share_remote_open_download_directory) },
                        supportingContent = {
                            Text(remoteOpenDownloadDirectoryForDisplay)
                        },
                        trailingContent = {
                            IconButton(onClick = { showRemoteOpenDirectorySelector = true }) {
                                // The row click and this pencil both open the same directory
                                // selector.
                                Icon(Icons.Filled.Edit, contentDescription = null)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable {
                                showRemoteOpenDirectorySelector = true
                            }
                    )
                }
            }
        }

        // The validator returns the message to show, or null when the input is accepted. For
        // example, "abc" gives the invalid-port message, "80" parses but falls below 1024 and
        // gives the range message, and "8080" returns null.
        if (showEditPortDialog) {
            TextFieldDialog(
                title = AppStrings.ui_modify_service_port,
                label = AppStrings.ui_port_number,
                initialValue = fileSharePort.toString(),
                valueCheckOrNull = {
                    val intValue = it.toIntOrNull()
                    if (it.isBlank()) {
                        // The returned text is the error shown; null means the input is fine. The
                        // blank check runs before the parse check, so empty input gets its own
                        // message rather than the invalid-port one.
                        return@TextFieldDialog AppStrings.ui_port_number_cannot_empty
                    }
                    if (intValue == null) {
                        return@TextFieldDialog AppStrings.ui_invalid_port
                    }
                    if (intValue !in 1024..65535) {
                        return@TextFieldDialog AppStrings.ui_port_number_range_1024_65535
                    }
                    return@TextFieldDialog null
                },
                onDismissRequest = { value ->
                    showEditPortDialog = false
                    val newPort = value.toIntOrNull()
                    if (newPort != null && newPort in 1024..65535) {
                        // The range is checked again instead of relying on the validator. Values
                        // outside 1024..65535, or values that do not parse (a cancel gives ""), just
                        // close the dialog and change nothing.
                        coroutineScope.launch {
                            // The server is only handed to restartShareFileServer if it is running
                            // at that moment, and this happens before the setting is saved. When
                            // the server is stopped, only confirmPortUpdate runs.
                            if (fileShareState.httpServer.isRunning()) {
                                restartShareFileServer(fileShareState.httpServer, newPort)
                            }
                            // The new port is saved through confirmPortUpdate, which is given the
                            // snackbar host. This runs in the same coroutine after any restart, so
                            // the restart step finishes before the save begins.
                            confirmPortUpdate(
                                settings,
                                newPort,
                                snackbarHostState
                            )
                        }
                    }
                }
            )
        }

        if (showAutoAuthorizeRoleDialog) {
            // This is null when the stored role no longer exists, so the dialog then opens with
            // nothing selected.
            val initialRoleId = autoAuthorizeRole?.id
            val roleOptions = buildDeviceRoleOptionsUiState(roles.roles)
            // The selection is keyed on the stored role id and the number of roles, so it resets
            // to the stored role whenever either of them changes while the dialog is open.
            var selectedRoleId by remember(autoAuthorizeRoleId, roles.roles.size) {
                mutableStateOf(initialRoleId)
            }
            DeviceRoleSelectionDialog(
                prompt = AppStrings.ui_please_select_role_use_when_automatically_authorizing_devices_connect,
                roleOptions = roleOptions,
                selectedRoleId = selectedRoleId,
                onRoleSelect = { selectedRoleId = it },
                onConfirm = {
                    selectedRoleId?.let { roleId ->
                        settings.setFileShareAutoAuthorizeRoleId(roleId)
                        // Confirm only saves and closes when a role is selected. With nothing
                        // selected, the tap does nothing and the dialog stays open.
                        showAutoAuthorizeRoleDialog = false
                    }
                },
                onCancel = { showAutoAuthorizeRoleDialog = false },
                emptyHint = AppStrings.ui_there_currently_no_available_roles_please_go_device_role,
            )
        }

        if (showAccessKeyDialog) {
            // The saved config is enabled if it already was or if the editor was opened by the
            // enable switch. For example, if the key is off and the user flips the switch with no
            // valid value, saving stores enabled true. If the user opens the editor with the
            // pencil while the key is off, it stays off. onConfirm receives the trimmed text from
            // the dialog.
            FileShareAccessKeyDialog(
                initialValue = accessKeyConfig.value,
                onDismiss = {
                    showAccessKeyDialog = false
                    enableAccessKeyAfterEdit = false
                },
                onConfirm = { newValue ->
                    settings.setFileShareAccessKeyConfig(
                        FileShareAccessKeyConfig(
                            enabled = accessKeyConfig.enabled || enableAccessKeyAfterEdit,
                            value = newValue,
                        )
                    )
                    showAccessKeyDialog = false
                    enableAccessKeyAfterEdit = false
                },
            )
        }

        if (showSharePathSelector.value) {
            // A confirmed selection is stored as a list of path strings, one for each selected
            // file.
            EasyFileSharePathSelectorDialog(
                openPath = PathUtils.getHomePath(),
                initialSelectionUiState = FileSelectionUiState(presetFiles.value),
                onConfirm = { selection ->
                    settings.setEasyFileShareSharePaths(selection.files.map { it.path })
                    showSharePathSelector.value = false
                },
                onClear = { settings.setEasyFileShareSharePaths(emptyList()) },
                onDismiss = { showSharePathSelector.value = false },
            )
        }

        if (showRemoteOpenDirectorySelector) {
            // A null result from the selector closes it without changing the directory. Only a
            // chosen path is saved, as its path string.
            PathSelectorDialog(
                deskType = Local(),
                openPath = remoteOpenDownloadDirectoryForDisplay,
                onDismiss = { showRemoteOpenDirectorySelector = false },
                onConfirm = { path ->
                    showRemoteOpenDirectorySelector = false
                    path?.let {
                        settings.setRemoteOpenDownloadDirectory(it.path)
                    }
                },
            )
        }
    }
}

/**
 * Lets the user type or generate an access key. It validates the trimmed text on every
 * recomposition and hands only that trimmed text to onConfirm, while the field keeps the raw
 * input.
 */
@Composable
private fun FileShareAccessKeyDialog(
    initialValue: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The text is keyed on initialValue, so it resets to the stored key if that value changes
    // while the dialog is open.
    var value by remember(initialValue) {
        mutableStateOf(initialValue)
    }
    // Surrounding spaces are removed before checking and saving. For example, "  key  " is checked
    // and saved as "key", while the field still shows the spaces.
    val normalizedValue = value.trim()
    val isValid = isValidFileShareAccessKeyValue(normalizedValue)
    // The empty case is tested first, so input made only of spaces gets the cannot-be-empty
    // message rather than the format message. An empty string means there is no error.
    val validationError = when {
        normalizedValue.isEmpty() -> AppStrings.ui_access_key_cannot_be_empty
        !isValid -> AppStrings.ui_access_key_printable_ascii_limit
        else -> ""
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(AppStrings.ui_enter_access_key)
        },
        text = {
            Column {
                // Error styling and the message only appear once the raw field has text, so a
                // freshly opened empty field is not shown in red even though Save is disabled.
                PasswordOutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    placeholder = { Text(AppStrings.ui_access_key) },
                    modifier = Modifier.fillMaxWidth(),
                    isError = value.isNotEmpty() && !isValid,
                    supportingText = if (value.isNotEmpty() && validationError.isNotEmpty()) {
                        {
                            Text(
                                text = validationError,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    } else {
                        // Passing null rather than an empty lambda leaves the field with no
                        // supporting-text slot at all.
                        null
                    }
                )
                // Кнопка генерации случайной строки
                Button(
                    onClick = {
                        value = GENERATED_FILE_SHARE_ACCESS_KEY_LENGTH.randomString(includeSpecialChars = false)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                ) {
                    // A generated value replaces the field text and goes through the same
                    // validation as typed input before Save is enabled.
                    Text(AppStrings.ui_generate)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(normalizedValue) },
                enabled = isValid
            ) {
                // Save is enabled only when the trimmed text passes
                // isValidFileShareAccessKeyValue, and it passes that trimmed text to onConfirm.
                Text(AppStrings.ui_save)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and a dismiss request, such as tapping outside the dialog, both call
                // onDismiss, which discards the edited text.
                Text(AppStrings.ui_cancel)
            }
        },
        modifier = modifier
    )
}

/**
 * The length of the keys made by the Generate button, which builds them with includeSpecialChars
 * set to false.
 */
private const val GENERATED_FILE_SHARE_ACCESS_KEY_LENGTH = 32
