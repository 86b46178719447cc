/*
 * Holds the editable state of a storage network form and runs its save, connection-test,
 * account-authorization and Seafile-install actions. Form values and the password live in
 * MutableState objects supplied by the caller, while token, account lists, pending authorization,
 * error and progress flags are Compose state owned here. Every action goes through launchAction,
 * which allows only one action at a time and turns any failure into the error message. Accounts
 * loaded from StorageAccountPlatform are narrowed by availableAccounts to the form's kind and
 * server.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.teldalor.data.main.network.Network
import com.teldalor.openUrl
import com.teldalor.service.network.SeafileAuthorizationRequest
import com.teldalor.service.network.StorageAccount
import com.teldalor.service.network.StorageAccountKind
import com.teldalor.service.network.StorageAccountPlatform
import com.teldalor.service.network.StorageAuthorizationPermission
import com.teldalor.service.network.StorageAuthorizationRequest
import com.teldalor.service.network.StorageAuthorizationStart
import com.teldalor.service.network.StorageLibrary
import com.teldalor.ui.components.showLatestSnackbar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import strings.AppStrings

@Stable
internal class StorageFormState(
    val protocol: String,
    private val formState: MutableState<StorageFormValues>,
    private val passwordState: MutableState<String>,
    private val pinned: Boolean,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val networkFactory: (StorageFormValues, String, Boolean) -> Network = { values, password, pinned ->
        values.network(protocol, password, pinned)
    },
    private val onSave: suspend (Network) -> Unit,
) {
    // Reads and writes go straight to the caller's formState, so edits made here are visible to
    // the caller and the reverse.
    var values: StorageFormValues
        get() = formState.value
        set(value) { formState.value = value }

    var password: String
        get() = passwordState.value
        set(value) { passwordState.value = value }

    var token by mutableStateOf("")
    val kind: StorageAccountKind? = protocol.storageKind()
    var accounts by mutableStateOf<List<StorageAccount>>(emptyList())
    var libraries by mutableStateOf<List<StorageLibrary>>(emptyList())
    var authorization by mutableStateOf<StorageAuthorizationStart?>(null)
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var testing by mutableStateOf(false)
    // Plain field rather than Compose state, so assigning it does not trigger recomposition.
    var content: StorageContentFormState? = null

    val availableAccounts: List<StorageAccount>
        get() = accounts.filter { account ->
            account.kind == kind && (account.server.isEmpty() || account.server == values.server.trimEnd('/'))
        }

    private fun launchAction(action: suspend () -> Unit) {
        // A second action started while one runs is dropped, not queued.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                action()
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // Exceptions without a message fall back to a generic connection-failed text.
                error = throwable.message ?: AppStrings.ui_connection_failed
            } finally {
                busy = false
            }
        }
    }

    fun save() = launchAction {
        val network = networkFactory(values, password, pinned)
        // The content form takes over saving only when it reports a supported protocol; otherwise
        // the network goes straight to onSave.
        val editableContent = content?.takeIf(StorageContentFormState::supportedProtocol)
        if (editableContent == null) onSave(network) else editableContent.save(network, onSave)
    }

    fun testConnection() = launchAction {
        val network = networkFactory(values, password, pinned)
        testing = true
        try {
            // Listing the root path on the Default dispatcher is the actual test, and getOrThrow
            // turns a failed Result into an exception for launchAction to report.
            withContext(Dispatchers.Default) { network.getList("/").getOrThrow() }
            content?.inspect()
            snackbar.showLatestSnackbar(AppStrings.ui_connection_successful)
        } finally {
            // Runs whether the test succeeded or failed, so the probe connection is always
            // released.
            network.disconnect()
            testing = false
        }
    }

    fun authorize(replace: Boolean) = beginAuthorization(replace, emptySet())

    fun authorizeSharing() =
        beginAuthorization(true, setOf(StorageAuthorizationPermission.SHARING))

    private fun beginAuthorization(replace: Boolean, permissions: Set<StorageAuthorizationPermission>) {
        // While a pending authorization exists, further requests are ignored until
        // cancelAuthorization clears it.
        if (authorization != null) return
        launchAction {
            // error(it) throws with the server validation message, which launchAction shows as the
            // form error.
            values.validationErrors(protocol)["server"]?.let { error(it) }
            authorization = StorageAccountPlatform.begin(
                StorageAuthorizationRequest(
                    protocol = protocol,
                    server = values.server,
                    replaceAccount = if (replace) values.account else null,
                    permissions = permissions,
                )
            )
        }
    }

    fun cancelAuthorization() {
        authorization = null
    }

    fun openAuthorization() {
        authorization?.let { openUrl(it.loginUrl) }
    }

    fun removeAuthorization() = launchAction {
        val removed = values.account
        try {
            StorageAccountPlatform.remove(removed)
        } finally {
            // Runs even when removal fails, so the fields are cleared and the list refreshed while
            // the failure still reaches launchAction.
            values = values.copy(library = "", account = "")
            // If the account list can't be reloaded, drop the removed account locally.
            accounts = runCatching { StorageAccountPlatform.accounts() }
                .getOrElse { accounts.filterNot { it.id == removed } }
        }
    }

    fun installSeafile() {
        // The token is captured before launching, so the request uses the value typed at the time
        // of the call.
        val activeToken = token
        launchAction {
            values.validationErrors(protocol)["server"]?.let { error(it) }
            require(activeToken.isNotBlank()) { AppStrings.storage_seafile_token_hint }
            if (values.repoToken) values.validationErrors(protocol)["library"]?.let { error(it) }
            // Cleared only after all checks pass, so a validation failure leaves the typed token
            // in place.
            token = ""
            val account = StorageAccountPlatform.installSeafile(
                SeafileAuthorizationRequest(
                    server = values.server,
                    token = activeToken,
                    accessToken = values.repoToken,
                    library = values.library,
                )
            )
            accounts = StorageAccountPlatform.accounts()
            // An account with a library id replaces the library and turns repoToken on; an empty
            // id keeps the current library and turns repoToken off.
            values = values.copy(
                account = account.id,
                library = account.libraryId.ifEmpty { values.library },
                repoToken = account.libraryId.isNotEmpty(),
            )
        }
    }

}
