/*
 * Edits one NFS or cloud storage entry, or adds a new one. Form values and the password are held
 * in two MutableStates built from the entry's network. StorageFormState shares those states and
 * gets a callback that routes the finished network to add or replace. Each composition parses the
 * current values into a Network and builds the StorageContentFormState from it; that content state
 * is handed to the form state and shown below the fields. Test and Save only call methods on the
 * form state.
 */
package com.teldalor.ui.screen.network

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.service.network.StorageAccountPlatform
import com.teldalor.ui.components.buttons.TestConnectionButton
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.screen.network.form.NetworkFormSwitch
import com.teldalor.ui.screen.network.form.NetworkStorageForm
import com.teldalor.ui.screen.network.form.StorageContentSection
import com.teldalor.ui.screen.network.form.StorageFormState
import com.teldalor.ui.screen.network.form.rememberStorageContentFormState
import com.teldalor.ui.screen.network.form.storageFormValues
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * [NetworkEditScreen] for the storages [StorageFormState] drives: NFS and the cloud kinds. Test
 * and Save go through the form state, which checks the fields first; a cloud kind's account comes
 * from [StorageAccountPlatform]. A new storage is added (saved or kept while the app runs), an
 * edited one replaces its entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NetworkStorageFormScreen(screen: NetworkEditScreen) {
    val navigator = LocalAppNavigator.currentOrThrow
    val networkState: NetworkState = koinInject()
    val fileState: FileState = koinInject()
    val network = screen.entry.network
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Saveable, so the switch keeps its value when the screen is recreated. It defaults to true,
    // so a new storage is stored unless the user turns it off, and the switch is only shown for
    // new storages.
    val saveToDatabaseState = rememberSaveable { mutableStateOf(true) }
    val valuesState = remember(network) { mutableStateOf(network.storageFormValues()) }
    val passwordState = remember(network) { mutableStateOf(network.password) }
    val form = remember(network) {
        // The trailing lambda is called with the network to store. A new entry is added and the
        // screen popped; an existing one replaces its entry in place.
        StorageFormState(network.protocol, valuesState, passwordState, network.pinned, scope, snackbarHostState) { updated ->
            if (screen.isNew) {
                saveNetworkAndPop(networkState, updated, navigator, saveToDatabaseState)
            } else {
                // The flag uses ===, so it is true only when the desk holds this exact network
                // instance, not merely an equal one.
                saveNetworkEntry(networkState, screen, updated, fileState.deskType.value === network, fileState, navigator)
            }
        }
    }
    // Turning the raw values into a Network can throw on incomplete input. runCatching makes that
    // null, and the content section then gets no config instead of failing the screen.
    val formNetwork = runCatching { valuesState.value.network(network.protocol, passwordState.value, network.pinned) }.getOrNull()
    // The existing network is passed only when editing, so a new storage gets a fresh connection
    // id and carries over no prior content reference.
    val content = rememberStorageContentFormState(network.protocol, formNetwork, network.takeUnless { screen.isNew })
    // Assigned on every composition because the content state is recreated whenever its remember
    // keys change, and the form must hold the current one.
    form.content = content
    LaunchedEffect(form) {
        // Runs once per form instance; any failure to list accounts leaves an empty list rather
        // than an error.
        form.accounts = runCatching { StorageAccountPlatform.accounts() }.getOrDefault(emptyList())
    }

    AppScaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (screen.isNew) "${AppStrings.ui_add} ${network.protocol}" else AppStrings.ui_edit) },
                navigationIcon = {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, null)
                    }
                },
            )
        },
        bottomBar = {
            if (screen.isNew) {
                // Only new storages show this switch; an edit always replaces the stored entry.
                Box(Modifier.padding(horizontal = 16.dp)) {
                    NetworkFormSwitch(
                        label = AppStrings.ui_network_save_to_database,
                        checked = saveToDatabaseState.value,
                        onCheckedChange = { saveToDatabaseState.value = it },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The button's spinner state comes from form.testing, so it reflects the test the
                // form state is running.
                TestConnectionButton(isTesting = form.testing, onClick = form::testConnection)
                ExtendedFloatingActionButton(
                    text = { Text(AppStrings.ui_save) },
                    icon = { Icon(Icons.Default.Check, null) },
                    onClick = form::save,
                )
            }
        },
    ) { padding ->
        GridList(
            modifier = Modifier.fillMaxSize().padding(padding).padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            fabPadding = gridListFabPadding,
            horizontalSpacing = 16.dp,
            verticalSpacing = 16.dp,
        ) {
            // The form's own items come first; the content-encryption section follows as a single
            // item spanning the full row.
            NetworkStorageForm(form, scope)
            item(span = { GridItemSpan(maxLineSpan) }) { StorageContentSection(content) }
        }
    }
}
