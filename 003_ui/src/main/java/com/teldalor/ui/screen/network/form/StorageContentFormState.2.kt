package com.teldalor.ui.screen.network.form

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable

import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.StorageContentLocationReference
import com.teldalor.service.network.NetworkConnectionConfig
import com.teldalor.service.network.StorageContentErrorCode
import com.teldalor.service.network.StorageContentException
import com.teldalor.service.network.StorageContentOperations
import com.teldalor.service.network.StorageContentPlatform
import com.teldalor.service.webui.WebUiAttachment

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import strings.AppStrings

internal val contentEncryptionProtocols = setOf(
    "FTP",
    "SFTP",
    "SMB",
    "NFS",
    "WebDav",
    "S3",
    "GoogleDrive",
    "Dropbox",
    "Nextcloud",
    "Seafile",
)

/**
 * Any change of target URL, session token or generation yields a new key; with no target the URL
 * part is empty.
 */
internal fun storageContentRuntimeKey(): String {
    val target = WebUiAttachment.target
    return "${target?.httpUrl("/") ?: ""}|${WebUiAttachment.sessionToken}" +
        "|${WebUiAttachment.sessionGeneration}"
}

private fun NetworkConnectionConfig.withoutContentReference() =
    copy(extras = extras.copy(contentEncryption = null))

// The remote location itself, ignoring the local connection id and any stored content reference.
private fun NetworkConnectionConfig.remoteTarget() =
    copy(extras = extras.copy(cloud = extras.cloud.copy(connectionId = ""), contentEncryption = null))

internal fun storageContentConfigForForm(
    network: Network?,
    existing: Network? = null,
    connectionId: String = "",
): NetworkConnectionConfig? {
    val config = network?.connectionConfig() ?: return null
    // Protocols outside the set get no storage content config.
    if (config.protocol !in contentEncryptionProtocols) return null
    val old = existing?.connectionConfig()
    // Id precedence: the form's own id, then the existing network's, then the freshly generated
    // one; empty strings count as absent.
    val stableConnectionId = config.extras.cloud.connectionId.ifEmpty {
        old?.extras?.cloud?.connectionId?.ifEmpty { connectionId } ?: connectionId
    }
    val stable = config.copy(
        extras = config.extras.copy(cloud = config.extras.cloud.copy(connectionId = stableConnectionId))
    )
    // A stored content reference carries over only when the remote location is unchanged;
    // connection id and the reference itself are ignored in that comparison. A changed host or
    // path drops it.
    val reusablePriorState = old?.takeIf {
        it.remoteTarget() == config.remoteTarget()
    }?.extras?.contentEncryption
    return stable.copy(extras = stable.extras.copy(contentEncryption = reusablePriorState))
}

private fun Network.withConnectionId(connectionId: String): Network =
    Network(
        name,
        pathSeparator,
        protocol,
        host,
        username,
        password,
        pinned,
        extras.copy(cloud = extras.cloud.copy(connectionId = connectionId)),
    )

private fun Network.withContentReference(
    reference: StorageContentLocationReference?,
): Network = Network(
    name,
    pathSeparator,
    protocol,
    host,
    username,
    password,
    pinned,
    extras.copy(contentEncryption = reference),
)

fun storageContentFailureMessage(failure: Throwable): String = when ((failure as? StorageContentException)?.code) {
    StorageContentErrorCode.Unavailable -> AppStrings.storage_content_unavailable
    StorageContentErrorCode.Locked -> AppStrings.storage_content_password_required
    StorageContentErrorCode.UnlockFailed -> AppStrings.storage_content_password_unlock_failed
    StorageContentErrorCode.UnsupportedFormat -> AppStrings.storage_content_format_unsupported
    StorageContentErrorCode.DamagedLocation -> AppStrings.storage_content_location_damaged
    StorageContentErrorCode.InitializationConflict -> AppStrings.storage_content_initialization_conflict
    StorageContentErrorCode.ReadOnly -> AppStrings.ui_read_only
    StorageContentErrorCode.UncertainResult -> AppStrings.storage_content_result_uncertain
    StorageContentErrorCode.Conflict -> AppStrings.storage_content_location_conflict
    StorageContentErrorCode.SourceChanged -> AppStrings.storage_content_target_changed
    null -> AppStrings.storage_content_action_failed
}

@Composable
fun rememberStorageContentFormState(
    protocol: String,
    network: Network?,
    existing: Network? = null,
    operations: StorageContentOperations = StorageContentPlatform,
): StorageContentFormState {
    // Saveable, so a new connection keeps the same id across recreation; a new id is drawn only
    // when the protocol or existing id changes.
    val newConnectionId = rememberSaveable(
        protocol,
        existing?.extras?.cloud?.connectionId,
    ) { Uuid.random().toString() }
    val config = storageContentConfigForForm(network, existing, newConnectionId)
    val runtimeKey = storageContentRuntimeKey()
    var revision by remember(protocol) { mutableIntStateOf(0) }
    // Bumping revision after a metadata commit recreates both this flag and the state, rereading
    // it from existing.
    val enabled = remember(
        protocol,
        existing,
        runtimeKey,
        revision,
    ) { mutableStateOf(existing?.extras?.contentEncryption?.enabled ?: false) }
    val state = remember(
        protocol,
        existing,
        runtimeKey,
        operations,
        revision,
    ) {
        StorageContentFormState(
            protocol = protocol,
            config = config,
            enabledState = enabled,
            operations = operations,
            runtimeKey = runtimeKey,
            onMetadataCommitted = { revision++ },
        )
    }
    // The config is pushed on every composition without recreating the state, so edits don't reset
    // it.
    SideEffect { state.updateConfig(config) }
    LaunchedEffect(state, config) { state.inspect() }
    DisposableEffect(state) {
        onDispose {
            val previous = state.detach()
            // Locking only happens when the session and target that created this state are still
            // current; a different key means the handle may belong to a gone session.
            if (previous != null && runtimeKey == storageContentRuntimeKey()) {
                CoroutineScope(Dispatchers.Default).launch {
                    if (runtimeKey == storageContentRuntimeKey()) {
                        // Dispose gives no composition scope, so the lock runs in its own scope,
                        // is skipped if the runtime key changed meanwhile, and is abandoned after
                        // 3.5 seconds rather than hanging.
                        withTimeoutOrNull(3_500) { operations.lock(previous) }
                    }
                }
            }
        }
    }
    return state
}
