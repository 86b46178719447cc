/*
 * Builds a dialog that lists a file's stored versions or its shares on a network, depending on the
 * mode, and lets the user restore a version, revoke a share or create a new one.
 * StorageDetailsDialogContainer owns a MutableState of StorageDetailsDialogUiState and loads it
 * with loadStorageDetails. It hands the stateless StorageDetailsDialog a snapshot plus callbacks.
 * Every restore, revoke or create goes first through a confirmation dialog and then through
 * mutate, which marks the state busy, runs the action and reloads the first page. Protocols that
 * storageServiceValidationPending flags never reach the network from any load or action.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.extensions.formatBytes
import com.teldalor.service.network.StorageAdvancedCapabilities
import com.teldalor.service.network.StorageAdvancedFeature
import com.teldalor.service.network.StorageFeatureAvailability
import com.teldalor.service.network.StorageFeatureException
import com.teldalor.service.network.StorageShare
import com.teldalor.service.network.StorageShareKind
import com.teldalor.service.network.StorageShareRequest
import com.teldalor.service.network.StorageVersion
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.PageErrorType
import com.teldalor.ui.components.pagestate.PageStateLayout
import com.teldalor.ui.components.pagestate.PageViewState

import java.util.concurrent.CancellationException

import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import strings.AppStrings

// Protocols outside this set still await service validation.
internal fun storageServiceValidationPending(protocol: String): Boolean =
    protocol !in setOf("GoogleDrive", "Dropbox", "Nextcloud", "Seafile")

/**
 * Turns the raw share form fields into a checked request. runCatching makes any exception a Result
 * failure, including a bad expiry or a throw from validateShare, so callers get null from
 * getOrNull instead of a crash.
 */
internal fun storageShareFormRequest(
    capabilities: StorageAdvancedCapabilities,
    kind: StorageShareKind,
    role: String,
    recipient: String,
    expiry: String,
): Result<StorageShareRequest> = runCatching {
    // An empty or whitespace-only expiry becomes null, meaning no expiry. Otherwise the trimmed
    // text must be an ISO-8601 instant, converted to epoch milliseconds; an instant one second
    // after the epoch gives 1000.
    val parsedExpiry = expiry.trim()
        .takeIf(String::isNotEmpty)
        ?.let { Instant.parse(it).toEpochMilliseconds() }
    // The recipient is kept, trimmed, only for invitations; link shares always send null whatever
    // the text field holds. The request is returned only if capabilities.validateShare returns
    // without throwing.
    StorageShareRequest(
        kind = kind,
        role = role,
        recipient = if (kind == StorageShareKind.INVITATION)
            recipient.trim()
        else
            null,
        expiresAt = parsedExpiry,
    ).also(capabilities::validateShare)
}

/**
 * Stateful host for StorageDetailsDialog. It ties the UI state, the initial load and every
 * mutation to the same file, network and mode.
 */
@Composable
internal fun StorageDetailsDialogContainer(
    file: FileSimpleInfo,
    network: Network,
    mode: StorageDetailsMode,
    onDismiss: () -> Unit,
) {
    // Keyed on file, network and mode, so changing any of them throws away the old lists, cursor
    // and busy flag. The validation-pending and googleDrive flags come from the protocol once and
    // are not changed by loading.
    val state = remember(file, network, mode) {
        mutableStateOf(
            StorageDetailsDialogUiState(
                fileName = file.name,
                mode = mode,
                serviceValidationPending =
                    storageServiceValidationPending(network.protocol),
                googleDrive = network.protocol == "GoogleDrive",
            )
        )
    }
    val scope = rememberCoroutineScope()
    // Uses the same keys as the state. A key change cancels the running load and starts a fresh
    // first-page load into the new state object.
    LaunchedEffect(file, network, mode) {
        loadStorageDetails(network, file, mode, state)
    }
    // Local overload that fixes scope, state, network, file and mode, so each callback below only
    // passes the suspend action. It resolves to the private six-argument mutate at the end of the
    // file.
    fun mutate(block: suspend () -> Unit) =
        mutate(scope, state, network, file, mode, block)
    // Retry and load-more launch loads directly, with no busy check. Load-more is guarded instead
    // by its button being disabled while busy.
    StorageDetailsDialog(
        state = state.value,
        onDismiss = onDismiss,
        onRetry = { scope.launch { loadStorageDetails(network, file, mode, state) } },
        onLoadMore = { scope.launch { loadStorageDetails(network, file, mode, state, append = true) } },
        onRestore = { version -> mutate { restoreVersion(network, version) } },
        onCreateShare = { request -> mutate { createShare(network, file, request) } },
        onRevokeShare = { share -> mutate { revokeShare(network, share) } },
    )
}

/**
 * Maps the two role vocabularies the code handles to the same labels, so "reader" and "viewer"
 * both show the read label. Any role not listed is shown as its raw string.
 */
private fun storageRoleText(role: String): String = when (role) {
    "reader" -> AppStrings.storage_role_read
    "writer" -> AppStrings.storage_role_write
    "reader+reshare" -> AppStrings.storage_role_read_reshare
    "writer+reshare" -> AppStrings.storage_role_write_reshare
    "owner" -> AppStrings.storage_role_owner
    "viewer" -> AppStrings.storage_role_read
    "commenter" -> AppStrings.storage_role_comment
    "editor" -> AppStrings.storage_role_write
    else -> role
}

/**
 * Stateless dialog that renders a StorageDetailsDialogUiState and reports user intents through
 * callbacks. Restore, revoke and create are only staged here in local pending variables until the
 * user confirms.
 */
@Composable
internal fun StorageDetailsDialog(
    state: StorageDetailsDialogUiState,
    onDismiss: () -> Unit,
    onRetry: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    onRestore: (StorageVersion) -> Unit = {},
    onCreateShare: (StorageShareRequest) -> Unit = {},
    onRevokeShare: (StorageShare) -> Unit = {},
) {
    // The three pending values are keyed on fileName and mode, so a staged action is dropped when
    // the dialog switches to another file or mode. They stay across ordinary state updates such as
    // a reload.
    var pendingRestore by remember(state.fileName, state.mode) {
        mutableStateOf<StorageVersion?>(null)
    }
    var pendingRevoke by remember(state.fileName, state.mode) {
        mutableStateOf<StorageShare?>(null)
    }
    var pendingCreate by remember(state.fileName, state.mode) {
        mutableStateOf<StorageShareRequest?>(null)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (state.mode == StorageDetailsMode.Versions)
                    AppStrings.storage_versions
                else
                    AppStrings.storage_sharing
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(state.fileName, style = MaterialTheme.typography.titleSmall)
                // Shown for protocols that skip loading. The lists then stay empty and the usual
                // "no versions/shares" texts are suppressed below.
                if (state.serviceValidationPending) {
                    Text(
                        AppStrings.storage_service_validation_pending,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Loading, error with retry, or content comes from state.pageState. The file name
                // and validation note above stay visible in every page state.
                PageStateLayout(
                    viewState = state.pageState,
                    onRetry = onRetry,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (state.mode == StorageDetailsMode.Versions) {
                            // The empty message is hidden while validation is pending, because no
                            // load ran and an empty list would not mean there are no versions.
                            if (!state.serviceValidationPending && state.versions.isEmpty()) {
                                Text(AppStrings.storage_no_versions)
                            }
                            // Keying each row on version.id keeps row composition tied to the
                            // version when pages are appended or the list is reloaded.
                            state.versions.forEach { version ->
                                key(version.id) {
                                    Column {
                                        Text(version.id, maxLines = 2)
                                        // Size and date parts that are null are dropped before
                                        // joining. A version with only a size shows just the
                                        // formatted size, with no separator.
                                        Text(
                                            listOfNotNull(
                                                version.size?.formatBytes(),
                                                version.updatedDate?.let {
                                                    // updatedDate is epoch milliseconds and is printed
                                                    // as the Instant's ISO-8601 text.
                                                    Instant.fromEpochMilliseconds(it).toString()
                                                }
                                            ).joinToString(" · "),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                        TextButton(
                                            onClick = { pendingRestore = version },
                                            enabled = state.allows(StorageAdvancedFeature.RESTORE_VERSION),
                                        ) { Text(AppStrings.storage_restore) }
                                    }
                                }
                            }
                            // One explanation under the whole list instead of per row. It uses the
                            // pending-validation text when that applies, or else the availability
                            // reported for RESTORE_VERSION.
                            if (!state.allows(StorageAdvancedFeature.RESTORE_VERSION)) {
                                Text(
                                    if (state.serviceValidationPending) {
                                        AppStrings.storage_actions_pending_validation
                                    } else {
                                        storageAvailabilityText(
                                            state.capabilities.availability(
                                                StorageAdvancedFeature.RESTORE_VERSION
                                            )
                                        )
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        } else {
                            if (!state.serviceValidationPending && state.shares.isEmpty()) {
                                Text(AppStrings.storage_no_shares)
                            }
                            state.shares.forEach { share ->
                                key(share.kind, share.id) {
                                    Column {
                                        // Shares with no recipient are treated as link shares for
                                        // display.
                                        Text(
                                            share.recipient ?: AppStrings.storage_link_share
                                        )
                                        Text(storageRoleText(share.role), style = MaterialTheme.typography.bodySmall)
                                        share.expiresAt?.let {
                                            Text(
                                                Instant.fromEpochMilliseconds(it).toString(),
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                        // The share URL sits in a SelectionContainer so the user
                                        // can select and copy it, truncated to three lines.
                                        share.url?.let {
                                            SelectionContainer { Text(it, maxLines = 3) }
                                        }
                                        TextButton(
                                            onClick = { pendingRevoke = share },
                                            enabled = share.canRevoke &&
                                                state.allows(StorageAdvancedFeature.REVOKE_SHARE),
                                        ) { Text(AppStrings.storage_revoke) }
                                    }
                                }
                            }
                            // The form only stages a request in pendingCreate. Nothing is sent
                            // until the confirmation dialog calls onCreateShare.
                            StorageShareForm(
                                state = state,
                                onCreate = { pendingCreate = it },
                            )
                        }
                        // Shown whenever the last page returned a cursor. Disabling it while busy
                        // stops a second append from starting with the same cursor.
                        state.nextCursor?.let {
                            TextButton(
                                onClick = onLoadMore,
                                enabled = !state.busy,
                            ) { Text(AppStrings.storage_load_more) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(AppStrings.done) }
        },
    )

    // Confirmation dialog drawn on top of the main one whenever an action is staged.
    if (pendingRestore != null || pendingRevoke != null || pendingCreate != null) {
        // Checked in the same precedence as the confirm handler: restore, then revoke, then
        // create. That way the enabled state matches the action that will run.
        val feature = when {
            pendingRestore != null -> StorageAdvancedFeature.RESTORE_VERSION
            pendingRevoke != null -> StorageAdvancedFeature.REVOKE_SHARE
            // An invitation needs INVITE_USER; any other staged create falls through to
            // CREATE_LINK.
            pendingCreate?.kind == StorageShareKind.INVITATION -> StorageAdvancedFeature.INVITE_USER
            else -> StorageAdvancedFeature.CREATE_LINK
        }
        // Clears all three at once, so cancelling, dismissing and confirming each leave nothing
        // staged.
        val dismiss = {
            pendingRestore = null
            pendingRevoke = null
            pendingCreate = null
        }
        AlertDialog(
            onDismissRequest = dismiss,
            title = {},
            text = {
                Text(
                    when {
                        // The extra retention note is appended only when the state's googleDrive
                        // flag is set.
                        pendingRestore != null ->
                            AppStrings.storage_restore_confirmation +
                                if (state.googleDrive)
                                    "\n" + AppStrings.storage_google_restore_retention
                                else
                                    ""
                        pendingRevoke != null ->
                            AppStrings.storage_revoke_confirmation
                        else -> AppStrings.storage_share_confirmation
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRestore?.let(onRestore)
                            ?: pendingRevoke?.let(onRevokeShare)
                            ?: pendingCreate?.let(onCreateShare)
                        dismiss()
                    },
                    enabled = state.allows(feature),
                ) { Text(AppStrings.confirm) }
            },
            dismissButton = {
                TextButton(onClick = dismiss) { Text(AppStrings.cancel) }
            },
        )
    }
}

/**
 * The when has no else branch, so it must cover every availability value. Adding a value forces a
 * new label here.
 */
private fun storageAvailabilityText(availability: StorageFeatureAvailability): String =
    when (availability) {
        StorageFeatureAvailability.AVAILABLE -> AppStrings.storage_available
        StorageFeatureAvailability.UNSUPPORTED -> AppStrings.storage_unsupported
        StorageFeatureAvailability.PERMISSION_DENIED ->
            AppStrings.storage_permission_denied
        StorageFeatureAvailability.AUTHORIZATION_REQUIRED ->
            AppStrings.storage_reauthorize_required
    }

/**
 * Share creation form. Its draft fields are remembered locally, and it derives the request on
 * every recomposition.
 */
@Composable
private fun StorageShareForm(
    state: StorageDetailsDialogUiState,
    onCreate: (StorageShareRequest) -> Unit,
) {
    // Kind, recipient and expiry reset to a link share with empty text when the file changes.
    var kind by remember(state.fileName) { mutableStateOf(StorageShareKind.LINK) }
    // Also keyed on the role set, so a capabilities reload resets the choice. The default is the
    // alphabetically first role, or an empty string when none are offered.
    var role by remember(state.fileName, state.capabilities.shareRoles) {
        mutableStateOf(state.capabilities.shareRoles.sorted().firstOrNull().orEmpty())
    }
    var recipient by remember(state.fileName) { mutableStateOf("") }
    var expiry by remember(state.fileName) { mutableStateOf("") }
    // The feature checked for enabling fields and the create button follows the selected kind.
    val feature = if (kind == StorageShareKind.LINK)
        StorageAdvancedFeature.CREATE_LINK
    else
        StorageAdvancedFeature.INVITE_USER
    // Recomputed from the current fields on each recomposition. It is null while the expiry is
    // unparsable or validateShare rejects the input, which disables Create.
    val request =
        storageShareFormRequest(state.capabilities, kind, role, recipient, expiry).getOrNull()

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(AppStrings.storage_create_share, style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = kind == StorageShareKind.LINK,
                onClick = { kind = StorageShareKind.LINK },
                label = { Text(AppStrings.storage_link_share) },
            )
            FilterChip(
                selected = kind == StorageShareKind.INVITATION,
                onClick = { kind = StorageShareKind.INVITATION },
                label = { Text(AppStrings.storage_invite_user) },
            )
        }
        if (kind == StorageShareKind.INVITATION) {
            OutlinedTextField(
                value = recipient,
                onValueChange = { recipient = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.allows(feature),
                label = { Text(AppStrings.storage_recipient) },
                singleLine = true,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sorted the same way as the default role, so the preselected chip is the first one
            // shown.
            state.capabilities.shareRoles.sorted().forEach { value ->
                FilterChip(
                    selected = role == value,
                    onClick = { role = value },
                    label = { Text(storageRoleText(value)) },
                    enabled = state.allows(feature),
                )
            }
        }
        // The expiry field appears only when the capabilities support share expiry. Otherwise
        // expiry stays empty and the request has no expiry.
        if (state.capabilities.shareExpiry) {
            // A blank field is valid and means no expiry. Only non-blank text that Instant.parse
            // rejects is flagged, using the same trim as storageShareFormRequest.
            val invalidExpiry = expiry.isNotBlank() &&
                runCatching { Instant.parse(expiry.trim()) }.isFailure
            OutlinedTextField(
                value = expiry,
                onValueChange = { expiry = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.allows(feature),
                label = { Text(AppStrings.storage_expires_at) },
                placeholder = { Text("2026-07-31T23:59:59Z") },
                supportingText = {
                    if (invalidExpiry) {
                        Text(
                            AppStrings.storage_invalid_expiry,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                },
                isError = invalidExpiry,
                singleLine = true,
            )
        }
        // Passing the request to onCreate only stages it for confirmation in the parent dialog.
        TextButton(
            onClick = { request?.let(onCreate) },
            enabled = state.allows(feature) && request != null,
        ) { Text(AppStrings.storage_create) }
        // Explains why the form is disabled, with the same wording rules as the version list.
        if (!state.allows(feature)) {
            Text(
                if (state.serviceValidationPending) {
                    AppStrings.storage_actions_pending_validation
                } else {
                    storageAvailabilityText(
                        state.capabilities.availability(feature)
                    )
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Loads capabilities and then one page of versions or shares into state. With append set it
 * continues from the stored cursor and adds to the existing list; otherwise it replaces the list
 * from the first page.
 */
internal suspend fun loadStorageDetails(
    network: Network,
    file: FileSimpleInfo,
    mode: StorageDetailsMode,
    state: MutableState<StorageDetailsDialogUiState>,
    append: Boolean = false,
) {
    // Protocols awaiting validation never contact the network. State keeps its initial page state
    // and empty lists.
    if (state.value.serviceValidationPending) return
    // An append keeps the current page state so loaded rows stay visible. A fresh load switches to
    // Loading. busy is set either way so load-more and mutations are blocked meanwhile.
    state.value = state.value.copy(
        pageState = if (append) state.value.pageState else PageViewState.Loading,
        busy = true,
    )
    try {
        // getOrThrow turns a failed Result into an exception, which the catch below shows as an
        // error page.
        val capabilities = network.storageAdvancedCapabilities(file.storagePath).getOrThrow()
        // Only appends continue from the saved cursor. Every fresh load, including the reload
        // after a mutation, starts at the first page.
        val cursor = if (append) state.value.nextCursor else null
        when (mode) {
            StorageDetailsMode.Versions -> {
                // Checked before listing. If require throws, the catch below shows the error and
                // no versions are requested.
                capabilities.require(StorageAdvancedFeature.LIST_VERSIONS)
                val page = network.storageVersions(file.storagePath, cursor).getOrThrow()
                // Capabilities are refreshed on every load. An append adds to the list, so 20
                // loaded plus a 20-entry page gives 40. A null nextCursor hides load-more.
                state.value = state.value.copy(
                    capabilities = capabilities,
                    versions = (if (append) state.value.versions else emptyList()) + page.entries,
                    pageState = PageViewState.Content,
                    nextCursor = page.nextCursor,
                    busy = false,
                )
            }

            StorageDetailsMode.Sharing -> {
                // Same flow as versions, gated on LIST_SHARES and filling the shares list.
                capabilities.require(StorageAdvancedFeature.LIST_SHARES)
                val page = network.storageShares(file.storagePath, cursor).getOrThrow()
                state.value = state.value.copy(
                    capabilities = capabilities,
                    shares = (if (append) state.value.shares else emptyList()) + page.entries,
                    pageState = PageViewState.Content,
                    nextCursor = page.nextCursor,
                    busy = false,
                )
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the load, for example when LaunchedEffect restarts on a key
        // change, is not shown as an error.
        throw error
    } catch (error: Throwable) {
        // Capability failures show the matching availability text; every other error shows the
        // generic failure text.
        val message = when (error) {
            is StorageFeatureException -> storageAvailabilityText(error.availability)
            else -> AppStrings.storage_operation_failed
        }
        // Any failure, even during an append, replaces pageState with the error and clears busy so
        // retry and actions work again.
        state.value = state.value.copy(
            pageState = PageViewState.Error(
                PageErrorState(PageErrorType.General, message)
            ),
            busy = false,
        )
    }
}

/**
 * Runs one user action, then reloads. It is launched in the composition scope, so it is cancelled
 * when the dialog leaves composition.
 */
private fun mutate(
    scope: CoroutineScope,
    state: MutableState<StorageDetailsDialogUiState>,
    network: Network,
    file: FileSimpleInfo,
    mode: StorageDetailsMode,
    block: suspend () -> Unit,
) {
    // Drops the call when actions are unavailable or another load or action is running, so two
    // operations never overlap through this path.
    if (state.value.serviceValidationPending || state.value.busy) return
    scope.launch {
        // Set inside the coroutine before the action, so the UI disables actions while the request
        // is in flight.
        state.value = state.value.copy(busy = true)
        try {
            block()
            // The reload starts from the first page and refreshes capabilities. loadStorageDetails
            // handles its own errors, so the catch below covers failures from block.
            loadStorageDetails(network, file, mode, state)
        } catch (error: CancellationException) {
            // Cancellation is rethrown for the same reason as in loadStorageDetails.
            throw error
        } catch (error: Throwable) {
            val message = when (error) {
                is StorageFeatureException -> storageAvailabilityText(error.availability)
                else -> AppStrings.storage_operation_failed
            }
            // A failed action replaces the page with an error and clears busy. The user's retry
            // then reloads through onRetry.
            state.value = state.value.copy(
                pageState = PageViewState.Error(
                    PageErrorState(PageErrorType.General, message)
                ),
                busy = false,
            )
        }
    }
}
