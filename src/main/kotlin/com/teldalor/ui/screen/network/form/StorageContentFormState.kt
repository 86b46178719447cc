/*
 * Holds the Compose-observable state of a form that turns on password-based content encryption for
 * a network storage connection, and drives every storage call through a StorageContentOperations
 * instance. rememberStorageContentFormState derives the form's connection config, creates the
 * state, pushes config changes into it after each composition, relaunches inspect whenever the
 * state or config changes, and on disposal locks any vault reference that was left unsaved.
 * inspect fills location, reference and status; save validates the password, inspects first if
 * needed, sets up, unlocks or enables the vault, then hands the updated network to the caller's
 * persist callback. After each await, current cancels the work when the form was invalidated, the
 * runtime key changed or the config was replaced, so stale results are dropped.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.teldalor.data.main.network.CloudDriveExtras
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.StorageContentLocationReference
import com.teldalor.extensions.randomString
import com.teldalor.service.network.NetworkConnectionConfig
import com.teldalor.service.network.StorageContentException
import com.teldalor.service.network.StorageContentLocationStatus
import com.teldalor.service.network.StorageContentOperations
import com.teldalor.service.network.StorageContentPlatform
import com.teldalor.service.network.StorageContentStatus

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import strings.AppStrings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.teldalor.service.network.StorageContentErrorCode
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Per-form controller for one storage-content password transaction. */
@Stable
@Suppress("TooManyFunctions")
class StorageContentFormState(
    val protocol: String,
    config: NetworkConnectionConfig?,
    private val enabledState: MutableState<Boolean>,
    private val operations: StorageContentOperations = StorageContentPlatform,
    private val runtime: String = storageContentRuntimeKey(),
    private val onInvalidate: () -> Unit = {},
) {
    /** The connection settings this form edits. */
    var config by mutableStateOf(config)
        private set

    /** Reference-only inspection result for the current location. */
    var location by mutableStateOf<StorageContentLocationStatus?>(null)
        private set

    /** Durable reference edited by this form before the host persists the draft. */
    var reference by mutableStateOf(config?.extras?.contentEncryption)
        private set

    /** Vault status while this form is alive. */
    var status by mutableStateOf<StorageContentStatus?>(null)
        private set

    // Cleared when encryption is switched off, after a save that ends on the same config, and on
    // invalidation.
    var password by mutableStateOf("")
        private set

    // User-facing failure text, always produced by storageContentFailureMessage; inspection sets
    // it only for StorageContentException failures, and save reuses it as the error text when the
    // location is not ready.
    var message by mutableStateOf<String?>(null)
        private set

    var validationMessage by mutableStateOf<String?>(null)
        private set

    // True for the whole of save; edits, password generation and enabled changes are ignored while
    // it is set.
    var busy by mutableStateOf(false)
        private set

    // Blocks a second concurrent inspect; save joins inspectJob instead of starting another.
    var inspecting by mutableStateOf(false)
        private set
    // Separates storage-reported errors from other failures: only a StorageContentException here
    // stops the form from counting as offline.
    private var inspectionFailure: Throwable? = null
    private var inspectJob: Job? = null

    // One-way flag: once invalidate clears it, every mutator returns early and current cancels
    // callers.
    private var active = true
    // Set only after persist succeeds and reset by updateConfig; invalidate reads it to decide
    // whether a vault reference still needs locking.
    private var saved = false
    private var saveJob: Job? = null
    private var pendingLock: NetworkConnectionConfig? = null

    // Backed by a host-provided state, so the host controls its lifetime and initial value.
    var enabled: Boolean
        get() = enabledState.value
        private set(value) {
            enabledState.value = value
        }

    val supportedProtocol: Boolean get() = protocol in contentEncryptionProtocols
    val existingLocation: Boolean get() = reference?.vaultId?.isNotEmpty() == true
    private val locationReady: Boolean get() = location?.available == true && location?.writable == true
    // Example: inspection threw an IOException, so location is null and the failure is not a
    // StorageContentException, which makes offline true and lets canConfigure pass for a supported
    // protocol; a StorageContentException with code Unavailable makes offline false instead.
    private val offline: Boolean get() = location == null && inspectionFailure !is StorageContentException
    val canConfigure: Boolean get() = supportedProtocol && (locationReady || offline)
    val passwordReady: Boolean get() = password.isNotEmpty()

    // Equal configs are ignored, so the SideEffect that calls this after every composition does
    // not reset the form; a different config cancels any running save and drops everything learned
    // about the previous target, while password and enabled are kept.
    fun updateConfig(value: NetworkConnectionConfig?) {
        if (config == value) return

        saveJob?.cancel()
        config = value
        location = null
        reference = value?.extras?.contentEncryption
        status = null
        inspectionFailure = null
        // An inspection still running for the old target skips clearing this flag in its finally,
        // so it is cleared here.
        inspecting = false
        message = null
        saved = false
    }

    // Throws CancellationException so suspending callers unwind like a cancellation; a stale form
    // or runtime key also invalidates the form without notifying the host.
    private fun current(target: NetworkConnectionConfig? = config) {
        if (!active || runtime != storageContentRuntimeKey()) {
            invalidate(notify = false)
            throw CancellationException(AppStrings.storage_content_target_changed)
        }
        if (target != config) throw CancellationException(AppStrings.storage_content_target_changed)
    }

    // With the default target this throws IllegalStateException when config is null.
    private fun configured(
        reference: StorageContentLocationReference,
        target: NetworkConnectionConfig = checkNotNull(config),
    ): NetworkConnectionConfig {
        return target.copy(extras = target.extras.copy(contentEncryption = reference))
    }

    // Returns early without a config, for an unsupported protocol, or while an inspection is
    // running; results are written only after current passes, so a config change during either
    // call discards them.
    suspend fun inspect() {
        val target = config ?: return
        if (!supportedProtocol || inspecting) return

        current(target)
        inspecting = true
        // Recorded so a concurrent save can join this inspection.
        inspectJob = currentCoroutineContext().job
        inspectionFailure = null
        message = null
        try {
            val inspected = operations.inspectPasswordLocation(target).getOrThrow()
            current(target)
            // A reference reported by the location wins; otherwise the stored one is kept, and
            // status is queried only when it has a non-empty vault id.
            val inspectedReference = inspected.reference ?: reference
            val inspectedStatus = inspectedReference?.takeIf { it.vaultId.isNotEmpty() }?.let {
                operations.status(configured(it, target)).getOrThrow()
            }
            current(target)
            location = inspected
            reference = inspectedReference
            status = inspectedStatus
        } catch (e: CancellationException) {
            throw e
        } catch (failure: Throwable) {
            if (active && config == target) {
                location = null
                status = null
                inspectionFailure = failure
                message = failure.storageContentFailureMessage().takeIf { failure is StorageContentException }
            }
        } finally {
            // When the config changed, updateConfig already cleared the flag and a newer
            // inspection may own it.
            if (config == target) inspecting = false
        }
    }

    // Enabling requires canConfigure; disabling also wipes the password.
    fun changeEnabled(value: Boolean) {
        if (!active || busy) return
        if (value && !canConfigure) return
        enabled = value
        if (!value) clearPasswords()
        validationMessage = null
    }

    fun editPassword(value: String) {
        if (busy || !active) return
        password = value
        validationMessage = null
    }

    fun generatePassword() {
        if (busy || !active) return
        try {
            // 1024 characters, exactly the largest length validatePassword accepts.
            editPassword(1024.randomString())
        } catch (_: Exception) {
            validationMessage = AppStrings.storage_content_password_generation_failed
        }
    }

    // Reports problems by setting validationMessage and throwing IllegalStateException through
    // error, which aborts save. Example: an 8-character password passes when a vault id exists,
    // because the existingLocation case returns null before the minimum of 12 is checked, but
    // fails for a new location.
    private fun validatePassword() {
        if (!enabled) return
        // An empty password is allowed only to enable an existing vault that is already unlocked.
        if (password.isEmpty() && existingLocation && status?.unlocked == true) return
        validationMessage = when {
            password.isEmpty() -> AppStrings.storage_content_password_required
            password.length > 1024 -> AppStrings.storage_content_password_length
            existingLocation -> null
            password.length < 12 -> AppStrings.storage_content_password_length
            else -> null
        }
        validationMessage?.let { error(it) }
    }

    suspend fun save(
        network: Network,
        persist: suspend (Network) -> Unit,
    ) {
        // Requires a non-null config; validation runs again after the optional inspection because
        // it can change reference and status.
        current()
        val target = checkNotNull(config)
        validatePassword()

        // Use the connection id the inspection used when the network has none.
        val connection = if (network.extras.cloud?.connectionId.isNullOrEmpty()) {
            network.withConnectionId(target.extras.cloud?.connectionId.orEmpty())
        } else {
            network
        }
        // The network must describe the same connection as the form apart from its content
        // reference; otherwise the save stops before marking the form busy.
        if (connection.connectionConfig().withoutContentReference() != target.withoutContentReference()) {
            error(AppStrings.storage_content_target_changed)
        }

        // Lets updateConfig and invalidate cancel this save.
        saveJob = currentCoroutineContext().job
        busy = true
        message = null
        try {
            // A save before any inspection inspects first, or waits for a running one, so the
            // location readiness below reflects the real location.
            if (enabled && location == null) {
                if (inspecting) inspectJob?.join() else inspect()
            }
            current(target)
            validatePassword()

            // Only a reference with a non-empty vault id counts as an existing vault; with
            // encryption disabled no branch matches and that reference is persisted with enabled
            // set to false.
            var selected = reference?.takeIf { it.vaultId.isNotEmpty() }
            when {
                enabled && !locationReady && offline && canConfigure -> {
                    // Offline: commit a reference without touching the location.
                    selected = selected ?: StorageContentLocationReference()
                }
                // Reached when the location is known but unavailable or read-only, or when a
                // storage error was reported.
                enabled && !locationReady -> {
                    error(message ?: AppStrings.storage_content_unavailable)
                }
                // With a password, a missing vault is set up and an existing one is unlocked.
                enabled && password.isNotEmpty() -> {
                    val pass = password.toCharArray()
                    try {
                        // checkNotNull holds here because this branch is only reached when
                        // locationReady, which needs a non-null location.
                        val root = selected?.root ?: checkNotNull(location).root
                        val candidate = selected ?: StorageContentLocationReference(root = root)
                        selected = if (selected == null) {
                            operations.setupPassword(configured(candidate, target), pass).getOrThrow()
                        } else {
                            operations.unlockPassword(configured(selected, target), pass).getOrThrow()
                            selected
                        }
                        current(target)
                        // Stored before the status query so a later failure still leaves the new
                        // vault visible to invalidate's pendingLock.
                        reference = selected
                        val updatedStatus = operations.status(configured(selected, target)).getOrThrow()
                        current(target)
                        status = updatedStatus
                    } catch (e: CancellationException) {
                        throw e
                    } catch (failure: Throwable) {
                        message = failure.storageContentFailureMessage()
                        error(checkNotNull(message))
                    } finally {
                        // Wipes the temporary char copy whether the call succeeded or not.
                        pass.fill('\u0000')
                        // Lock the vault again when the form was detached while saving.
                        val toLock = selected
                        val detached = !active || config != target
                        // Runs under NonCancellable because detaching cancels this job; the lock
                        // is bounded by 3500 ms and its result is ignored.
                        if (detached && toLock != null && runtime == storageContentRuntimeKey()) {
                            withContext(NonCancellable) {
                                withTimeoutOrNull(3500L) {
                                    operations.lock(configured(toLock, target))
                                }
                            }
                        }
                    }
                }
                // Enabling without a password needs an existing vault already unlocked, as checked
                // by validatePassword's early return.
                enabled -> {
                    if (selected == null || status?.unlocked != true) {
                        error(AppStrings.storage_content_password_required)
                    }
                    try {
                        operations.setEnabled(configured(selected.copy(enabled = true), target), true).getOrThrow()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (failure: Throwable) {
                        message = failure.storageContentFailureMessage()
                        error(checkNotNull(message))
                    }
                }
            }

            current(target)
            val selectedReference = selected?.copy(enabled = enabled)
            // Without a reference the network is persisted as passed; otherwise the copy with the
            // filled-in connection id is used.
            val persistedConnection = if (selectedReference == null) network else connection
            persist(persistedConnection.withContentReference(selectedReference))
            // saved is set only when the form is still current after persist, so a detach during
            // persist keeps the vault in pendingLock.
            current(target)
            saved = true
        } finally {
            // busy and saveJob are always reset, but passwords are cleared only while the form is
            // on the same config.
            if (config == target) clearPasswords()
            saveJob = null
            busy = false
        }
    }

    /** Stop mutating and wipe UI-held secrets. */
    fun invalidate() {
        invalidate(notify = true)
    }

    // Idempotent through active; pendingLock is computed before anything is cleared and is null
    // once the draft was saved.
    private fun invalidate(notify: Boolean) {
        if (!active) return
        // Keep an unsaved vault reference so the caller can lock it after detaching.
        pendingLock = if (saved) {
            null
        } else {
            reference?.takeIf { it.vaultId.isNotEmpty() }?.let(::configured)
        }
        active = false
        saveJob?.cancel()
        status = null
        clearPasswords()
        // The host reacts by bumping its revision, which yields a fresh form state.
        if (notify) onInvalidate()
    }

    /** Detach the form and return the unsaved vault that still needs locking, if any. */
    fun detach(): NetworkConnectionConfig? {
        invalidate(notify = false)
        return pendingLock
    }

    private fun clearPasswords() {
        password = ""
    }
}

/**
 * Protocol names matched exactly and case-sensitively via contains.
 */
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
 * Returns a constant, so every stored runtime key matches and only the active flag and config
 * checks can cancel work.
 */
internal fun storageContentRuntimeKey(): String {
    // The web UI attachment is not in this desktop build: no target, session token or generation.
    return "|null|0"
}

internal fun NetworkConnectionConfig.withoutContentReference() =
    copy(extras = extras.copy(contentEncryption = null))

// The remote location itself, ignoring the local connection id and any stored content reference.
private fun NetworkConnectionConfig.remoteTarget() =
    copy(extras = extras.copy(cloud = extras.cloud?.copy(connectionId = ""), contentEncryption = null))

/**
 * Returns null for no network or an unsupported protocol. The connection id comes from the
 * network, else from a non-empty id on existing, else from connectionId; for example "" on the
 * network and "abc" on existing gives "abc".
 */
internal fun storageContentConfigForForm(
    network: Network?,
    existing: Network? = null,
    connectionId: String = "",
): NetworkConnectionConfig? {
    val config = network?.connectionConfig() ?: return null
    if (config.protocol !in contentEncryptionProtocols) return null
    val old = existing?.connectionConfig()
    val stableConnectionId = config.extras.cloud?.connectionId.orEmpty().ifEmpty {
        old?.extras?.cloud?.connectionId?.ifEmpty { connectionId } ?: connectionId
    }
    val stable = config.copy(
        extras = config.extras.copy(cloud = (config.extras.cloud ?: CloudDriveExtras()).copy(connectionId = stableConnectionId))
    )
    // A prior content reference is reused only when existing points at the same remote location;
    // otherwise the form starts without one.
    val reusablePriorState = old?.takeIf {
        it.remoteTarget() == config.remoteTarget()
    }?.extras?.contentEncryption
    return stable.copy(extras = stable.extras.copy(contentEncryption = reusablePriorState))
}

// copy keeps the database id, so an edited storage is saved in place.
internal fun Network.withConnectionId(connectionId: String): Network =
    copy(extras = extras.copy(cloud = (extras.cloud ?: CloudDriveExtras()).copy(connectionId = connectionId)))

internal fun Network.withContentReference(
    reference: StorageContentLocationReference?,
): Network = copy(extras = extras.copy(contentEncryption = reference))

/**
 * Any throwable that is not a StorageContentException maps to the generic action-failed text.
 */
fun Throwable.storageContentFailureMessage(): String = when ((this as? StorageContentException)?.code) {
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

@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
@Composable
fun rememberStorageContentFormState(
    protocol: String,
    network: Network?,
    existing: Network? = null,
    operations: StorageContentOperations = StorageContentPlatform,
): StorageContentFormState {
    // Survives recreation and changes only when the protocol or the existing connection id
    // changes, giving new storages a stable id.
    val newConnectionId = rememberSaveable(
        protocol,
        existing?.extras?.cloud?.connectionId,
    ) { Uuid.random().toString() }
    val config = storageContentConfigForForm(network, existing, newConnectionId)
    val runtimeKey = storageContentRuntimeKey()
    // Bumped by the form's onInvalidate, which forces a fresh enabled state and form state.
    var revision by remember(protocol) { mutableIntStateOf(0) }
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
            runtime = runtimeKey,
            onInvalidate = { revision++ },
        )
    }
    // Runs after every successful composition; updateConfig ignores equal configs.
    SideEffect { state.updateConfig(config) }
    // A config change cancels the running inspection and starts a new one.
    LaunchedEffect(state, config) { state.inspect() }
    DisposableEffect(state) {
        onDispose {
            val previous = state.detach()
            if (previous != null && runtimeKey == storageContentRuntimeKey()) {
                // Launched on its own scope because the composition's scope ends with disposal;
                // the runtime key is rechecked inside, and the lock is bounded by 3500 ms with its
                // result ignored.
                CoroutineScope(Dispatchers.Default).launch {
                    if (runtimeKey == storageContentRuntimeKey()) {
                        withTimeoutOrNull(3_500) { operations.lock(previous) }
                    }
                }
            }
        }
    }
    return state
}
