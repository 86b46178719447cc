/*
 * Builds the NFS and cloud-storage part of the network form from a StorageFormState.
 * storageFormValues turns a stored Network into editable string and flag values, falling back to
 * StorageFormValues defaults for anything its extras lack. NetworkStorageForm reads state.values
 * once per composition and computes the field errors from it. It emits grid items chosen by
 * state.protocol and state.kind, and writes each edit back by copying the latest values. Passwords
 * and tokens are read and written on the state directly rather than through values. Authorization
 * and Seafile buttons call the state's methods.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.network.Network
import com.teldalor.service.network.StorageAccountKind
import com.teldalor.ui.components.fields.PasswordOutlinedTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

/**
 * The form values of a stored NFS or cloud storage; a new one has the defaults.
 */
internal fun Network.storageFormValues(): StorageFormValues {
    val defaults = StorageFormValues()
    // Either extras may be null. Their fields then take the defaults, while name, server and user
    // name always come from the network itself.
    val nfs = extras.nfs
    val cloud = extras.cloud
    // Numbers become strings for the text fields: uid 1000 becomes "1000", and groups [100, 200]
    // become "100,200".
    return StorageFormValues(
        name = name,
        server = host,
        username = username,
        root = cloud?.root ?: defaults.root,
        library = cloud?.library ?: defaults.library,
        account = cloud?.account ?: defaults.account,
        connection = cloud?.connectionId ?: defaults.connection,
        nfsVersion = nfs?.version ?: defaults.nfsVersion,
        export = nfs?.export ?: defaults.export,
        uid = nfs?.uid?.toString() ?: defaults.uid,
        gid = nfs?.gid?.toString() ?: defaults.gid,
        groups = nfs?.groups?.joinToString(",") ?: defaults.groups,
        mountPort = nfs?.mountPort?.toString() ?: defaults.mountPort,
        repoToken = cloud?.repoToken ?: defaults.repoToken,
        readOnly = cloud?.readOnly ?: defaults.readOnly,
    )
}

/** A one-line text field of the storage form; [error] shows under it in the error colour. */
@Composable
private fun StorageField(label: String, value: String, onValueChange: (String) -> Unit, error: String?) {
    // A non-null error both marks the field as in error and shows its text underneath; null shows
    // neither.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        supportingText = { if (error != null) Text(error, color = MaterialTheme.colorScheme.error) },
        isError = error != null,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The form of the storages [StorageFormState] drives: NFS (server, version, export, user and
 * group ids, mount port for version 3, user name and password) and the cloud kinds (server for
 * Nextcloud and Seafile, the authorized account with authorize / cancel, root folder, read only;
 * Seafile's library and token install). Field errors follow [StorageFormValues.validationErrors];
 * the state's error (a refused save, test or sign-in) shows at the end.
 */
internal fun LazyGridScope.NetworkStorageForm(state: StorageFormState, scope: CoroutineScope) {
    val values = state.values
    // Recomputed on every composition and looked up by field name such as "server" or "uid"; a
    // missing key means that field has no error.
    val errors = values.validationErrors(state.protocol)
    // Transforms state.values as it is when the edit happens, not the snapshot in values, so two
    // quick edits do not overwrite each other.
    val update: ((StorageFormValues) -> StorageFormValues) -> Unit = { state.values = it(state.values) }
    item {
        // The third argument is derived from the protocol and the server currently typed.
        NetworkNameField(values.name, { name -> update { it.copy(name = name) } }, defaultNetworkName(state.protocol, values.server))
    }
    // Google Drive and Dropbox get no server field; every other kind, including a null kind, shows
    // it.
    if (state.kind != StorageAccountKind.GoogleDrive && state.kind != StorageAccountKind.Dropbox) {
        item {
            StorageField(AppStrings.ui_link_address, values.server, { server -> update { it.copy(server = server) } }, errors["server"])
        }
    }
    if (state.protocol == "NFS") {
        item(span = { GridItemSpan(maxLineSpan) }) {
            // Only versions 3 and 4 are offered, and each label is the version number formatted
            // into the version string.
            FormChoice(listOf(3, 4), values.nfsVersion, { AppStrings.storage_nfs_version_arg0.format(it) }) { version ->
                update { it.copy(nfsVersion = version) }
            }
        }
        item { StorageField(AppStrings.storage_nfs_export, values.export, { export -> update { it.copy(export = export) } }, errors["export"]) }
        item { StorageField(AppStrings.storage_nfs_uid, values.uid, { uid -> update { it.copy(uid = uid) } }, errors["uid"]) }
        item { StorageField(AppStrings.storage_nfs_gid, values.gid, { gid -> update { it.copy(gid = gid) } }, errors["gid"]) }
        item { StorageField(AppStrings.storage_nfs_groups, values.groups, { groups -> update { it.copy(groups = groups) } }, errors["groups"]) }
        // The mount port shows only for version 3. Picking 4 hides it but keeps the value in
        // values.
        if (values.nfsVersion == 3) {
            item {
                StorageField(AppStrings.storage_nfs_mount_port, values.mountPort, { port -> update { it.copy(mountPort = port) } }, errors["mountPort"])
            }
        }
        // The user name has no error key, so its field never shows an error.
        item { StorageField(AppStrings.common_username, values.username, { username -> update { it.copy(username = username) } }, null) }
        item {
            // The NFS password lives on state.password, apart from values.
            PasswordOutlinedTextField(
                value = state.password,
                onValueChange = { state.password = it },
                label = { Text(AppStrings.common_password) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }
    // The account, Seafile, root folder and read-only items appear only when the state has a kind.
    if (state.kind != null) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (state.availableAccounts.isNotEmpty()) {
                    // Account ids serve as both the chosen value and the chip label.
                    FormChoice(state.availableAccounts.map { it.id }, values.account, { it }) { account ->
                        update { it.copy(account = account) }
                    }
                }
                val authorization = state.authorization
                if (authorization == null) {
                    // authorize is told whether an account is already chosen, meaning a non-blank
                    // id. The button is disabled while the state is busy.
                    TextButton(onClick = { state.authorize(values.account.isNotBlank()) }, enabled = !state.busy) {
                        Text(AppStrings.storage_authorize)
                    }
                } else {
                    Text(AppStrings.ui_waiting_authorization)
                    TextButton(onClick = state::openAuthorization) { Text(AppStrings.ui_open) }
                    // The started authorization is cancelled first and only then cleared from the
                    // state, both inside the passed scope. If the first call throws, the state
                    // keeps its authorization.
                    TextButton(onClick = {
                        scope.launch {
                            cancelStartedAuthorization(authorization)
                            state.cancelAuthorization()
                        }
                    }) { Text(AppStrings.cancel) }
                }
            }
        }
        // An account error shows as a muted hint spanning the row, not in the error colour.
        errors["account"]?.let { item(span = { GridItemSpan(maxLineSpan) }) { FormHint(it) } }
        if (state.kind == StorageAccountKind.Seafile) {
            item { StorageField(AppStrings.storage_seafile_library, values.library, { library -> update { it.copy(library = library) } }, errors["library"]) }
            // The switch stores repoToken in values, while the token text below is held on
            // state.token.
            item { NetworkFormSwitch(AppStrings.storage_seafile_library_token, values.repoToken) { token -> update { it.copy(repoToken = token) } } }
            item {
                PasswordOutlinedTextField(
                    value = state.token,
                    onValueChange = { state.token = it },
                    label = { Text(AppStrings.storage_seafile_token) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
            // Disabled while busy, like the authorize button.
            item { TextButton(onClick = state::installSeafile, enabled = !state.busy) { Text(AppStrings.storage_seafile_install_token) } }
        }
        item { StorageField(AppStrings.storage_root_folder, values.root, { root -> update { it.copy(root = root) } }, null) }
        item { NetworkFormSwitch(AppStrings.ui_read_only, values.readOnly) { readOnly -> update { it.copy(readOnly = readOnly) } } }
    }
    // Whatever error the state currently holds is shown last, across the full row, in the error
    // colour.
    state.error?.let { error ->
        item(span = { GridItemSpan(maxLineSpan) }) { Text(error, color = MaterialTheme.colorScheme.error) }
    }
}
