/*
 * Screen for managing an embedded MCP HTTP service: turning it on and off, LAN access, the port,
 * the endpoint addresses and the access tokens. `Content` keeps all screen state in remembered
 * `MutableState` holders and passes those holders to the helper functions below, so every helper
 * writes its result straight into what the UI shows. Settings changes follow one path: the new
 * value is written through `McpServerSettingsStore`, then the returned value is copied into
 * `savedSettings`, and only then is the service started, stopped or restarted through
 * `runServiceAction`. Turning the service on, turning LAN access on and restarting with LAN access
 * first go through `requestLocalNetworkPermissionIfNeeded`. If that permission is denied, the
 * settings are not written at all.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermissionProvider
import com.teldalor.service.mcp.McpServerSettings
import com.teldalor.service.mcp.McpServerSettingsStore
import com.teldalor.service.mcp.auth.McpOneTimeTokenSecret
import com.teldalor.service.mcp.auth.McpTokenRecord
import com.teldalor.service.mcp.auth.McpTokenRepository
import com.teldalor.service.mcp.http.McpHttpServiceInterface
import com.teldalor.service.mcp.http.McpHttpServiceStatus
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Navigation route whose `Content` builds the screen. The other members are helpers that receive
 * the screen's state holders and scope as arguments instead of holding state themselves.
 */
object McpManageScreen : AppScreenRoute {

    @Composable
    override fun Content() {
        // Throws if no navigator is provided, so the screen must be hosted inside the app's
        // navigation.
        val navigator = LocalAppNavigator.currentOrThrow
        val service = koinInject<McpHttpServiceInterface>()
        val settingsStore = koinInject<McpServerSettingsStore>()
        val tokenRepository = koinInject<McpTokenRepository>()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // Settings are read from the store only on the first composition. After that they change
        // only by assigning the value returned from `settingsStore.write`, so the UI shows what
        // the store actually kept.
        val savedSettings = remember { mutableStateOf(settingsStore.read()) }
        // Keyed on the saved port, so the text field resets whenever a save changes the port,
        // while unsaved typing survives other recompositions. `onPortChange` keeps only digits and
        // at most five characters; for example, typing "80a80123" becomes "8080123" and then
        // "80801".
        val portText = remember(savedSettings.value.port) {
            mutableStateOf(savedSettings.value.port.toString())
        }
        // This is a snapshot of the service taken at first composition. Later it is replaced by
        // the initial load and by each finished `runServiceAction`.
        val status = remember { mutableStateOf(service.status()) }
        // Stays empty until `McpInitialLoad` or one of the token actions fills it.
        val tokens = remember { mutableStateOf<List<McpTokenRecord>>(emptyList()) }
        // Shared guard for service actions: `runServiceAction` ignores new requests while it is
        // true. It is also passed to the service and token sections.
        val busy = remember { mutableStateOf(false) }
        // Editor visibility and the record being edited are kept separately; a null `editingToken`
        // with the editor shown means a new token is being created.
        val showTokenEditor = remember { mutableStateOf(false) }
        val editingToken = remember { mutableStateOf<McpTokenRecord?>(null) }
        // Each of these three nullable holders drives one dialog below. A non-null value shows
        // that dialog, and setting it back to null closes it.
        val rotatingToken = remember { mutableStateOf<McpTokenRecord?>(null) }
        val oneTimeSecret = remember { mutableStateOf<McpOneTimeTokenSecret?>(null) }
        val qrCodeUrl = remember { mutableStateOf<String?>(null) }

        // The `Unit` key makes the load run once when the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            McpInitialLoad(service, status, tokenRepository, tokens).load()
        }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { mcpTopBarTitle() },
                    navigationIcon = {
                        IconButton(
                            onClick = { navigator.pop() },
                            modifier = Modifier.sizeIn(
                                minWidth = McpDimensions.touchTarget,
                                minHeight = McpDimensions.touchTarget
                            ),
                        ) {
                            mcpBackIcon()
                        }
                    },
                )
            },
            snackbarHost = {
                SnackbarHost(snackbarHostState)
            },
        ) { paddingValues ->
            McpManageResponsiveLayout(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                serviceSection = {
                    McpServiceSection(
                        settings = savedSettings.value,
                        status = status.value,
                        portText = portText.value,
                        busy = busy.value,
                        onPortChange = { value ->
                            portText.value = value.filter { it.isDigit() }.take(5)
                        },
                        onEnabledChange = { enabled ->
                            requestServiceEnabled(
                                settingsStore = settingsStore,
                                savedSettings = savedSettings,
                                service = service,
                                scope = scope,
                                busy = busy,
                                status = status,
                                snackbarHostState = snackbarHostState,
                                enabled = enabled,
                            )
                        },
                        onLanAccessChange = { enabled ->
                            requestLanAccess(
                                settingsStore = settingsStore,
                                savedSettings = savedSettings,
                                scope = scope,
                                snackbarHostState = snackbarHostState,
                                service = service,
                                busy = busy,
                                status = status,
                                enabled = enabled,
                            )
                        },
                        onRestart = { port ->
                            val saved = settingsStore.write(
                                savedSettings.value.copy(port = port)
                            )
                            savedSettings.value = saved
                            portText.value = saved.port.toString()
                            showMessage(scope, snackbarHostState, AppStrings.ui_mcp_saved)
                            if (saved.enabled) {
                                // Runs only when the saved settings say the service is enabled. It
                                // passes `saved` explicitly, so the restart uses exactly the
                                // settings just written, including the new port.
                                requestServiceRestart(
                                    savedSettings = savedSettings,
                                    service = service,
                                    scope = scope,
                                    busy = busy,
                                    status = status,
                                    snackbarHostState = snackbarHostState,
                                    settings = saved,
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("mcp_service_card"),
                    )
                },
                endpointSection = {
                    McpEndpointSection(
                        status = status.value,
                        onShowQrCode = { url -> qrCodeUrl.value = url },
                        onCopyEndpoint = { value ->
                            scope.launch {
                                // Copying runs in a coroutine, and the same scope is handed on so
                                // `copyContent` can report its result in the snackbar.
                                copyContent(value, scope, snackbarHostState)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("mcp_endpoint_card"),
                    )
                },
                tokenSection = {
                    McpTokenSection(
                        tokens = tokens.value,
                        busy = busy.value,
                        onAddToken = {
                            editingToken.value = null
                            showTokenEditor.value = true
                        },
                        onEditToken = { record ->
                            editingToken.value = record
                            showTokenEditor.value = true
                        },
                        onToggleToken = { record, enabled ->
                            scope.launch {
                                // The token's enabled flag is changed in a coroutine, with the
                                // tokens state handed over so the list can be updated after the
                                // change.
                                McpSetTokenEnabled(
                                    repository = tokenRepository,
                                    token = record,
                                    enabled = enabled,
                                    scope = scope,
                                    snackbarHostState = snackbarHostState,
                                    tokensState = tokens,
                                ).update()
                            }
                        },
                        onRotateToken = { record -> rotatingToken.value = record },
                        onDeleteToken = { record ->
                            scope.launch {
                                /**
                                 * Deletion runs immediately with no confirmation dialog, unlike
                                 * rotation. The tokens state is passed along so the list can
                                 * reflect the removal.
                                 */
                                McpDeleteToken(
                                    snackbarHostState = snackbarHostState,
                                    repository = tokenRepository,
                                    token = record,
                                    scope = scope,
                                    tokensState = tokens,
                                ).delete()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("mcp_token_card"),
                    )
                },
            )
        }

        // The same dialog handles both creating and editing; `initialToken` is null when a new
        // token is being added.
        if (showTokenEditor.value) {
            McpTokenEditorDialog(
                initialToken = editingToken.value,
                onDismiss = {
                    showTokenEditor.value = false
                    editingToken.value = null
                },
                onConfirm = { name, scopes ->
                    val record = editingToken.value
                    scope.launch {
                        // The code reads `record` before launching, so the save targets the token
                        // that was open when the user confirmed. A later change to `editingToken`
                        // does not affect it. The editor and one-time-secret holders are passed in
                        // so `saveToken` can close the editor and show a new secret.
                        saveToken(
                            editingToken = record,
                            tokenRepository = tokenRepository,
                            name = name,
                            scopes = scopes,
                            oneTimeSecretState = oneTimeSecret,
                            showTokenEditorState = showTokenEditor,
                            editingTokenState = editingToken,
                            scope = scope,
                            snackbarHostState = snackbarHostState,
                            tokensState = tokens,
                        )
                    }
                },
            )
        }

        // `rotatingToken` is cleared before the coroutine starts, so the confirmation closes at
        // once and a second tap cannot queue a second rotation from this dialog.
        rotatingToken.value?.let { record ->
            McpConfirmationDialog(
                title = AppStrings.ui_mcp_rotate_token,
                message = AppStrings.ui_mcp_rotate_confirmation,
                actionLabel = AppStrings.ui_restart,
                onDismiss = { rotatingToken.value = null },
                onConfirm = {
                    rotatingToken.value = null
                    scope.launch {
                        rotateToken(
                            tokenRepository = tokenRepository,
                            token = record,
                            oneTimeSecretState = oneTimeSecret,
                            scope = scope,
                            snackbarHostState = snackbarHostState,
                            tokensState = tokens,
                        )
                    }
                },
            )
        }

        // Shows the token text from a newly created or rotated token. Nothing else clears it, so
        // it stays on screen until the user dismisses it.
        oneTimeSecret.value?.let { secret ->
            McpOneTimeSecretDialog(
                secret = secret.token,
                onCopy = { value ->
                    scope.launch {
                        copyContent(value, scope, snackbarHostState)
                    }
                },
                onDismiss = { oneTimeSecret.value = null },
            )
        }

        // Shows a QR code for an endpoint URL picked in the endpoint section; its copy action
        // copies the same URL.
        qrCodeUrl.value?.let { url ->
            McpQrCodeDialog(
                url = url,
                onCopy = {
                    scope.launch {
                        copyContent(url, scope, snackbarHostState)
                    }
                },
                onDismiss = { qrCodeUrl.value = null },
            )
        }
    }

    /**
     * Fire-and-forget: the snackbar is shown in its own coroutine, so callers that do not suspend
     * can report messages.
     */
    internal fun showMessage(
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState,
        message: String,
    ) {
        scope.launch { snackbarHostState.showLatestSnackbar(message) }
    }

    /**
     * Reloads the token list from the repository in a new coroutine.
     */
    internal fun refreshTokens(
        scope: CoroutineScope,
        tokenRepository: McpTokenRepository,
        snackbarHostState: SnackbarHostState,
        tokens: MutableState<List<McpTokenRecord>>,
    ) {
        scope.launch {
            // If `list()` throws, `tokens` keeps its previous contents and only a generic failure
            // message is shown.
            runCatching { tokens.value = tokenRepository.list() }
                .onFailure { showMessage(scope, snackbarHostState, AppStrings.ui_mcp_action_failed) }
        }
    }

    /**
     * Single gate for service start, stop and restart calls. It keeps `busy` set while `action`
     * runs and publishes the returned status.
     */
    private fun runServiceAction(
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        status: MutableState<McpHttpServiceStatus>,
        snackbarHostState: SnackbarHostState,
        action: suspend () -> McpHttpServiceStatus,
    ) {
        // A request that arrives while another action is running is dropped without any message,
        // not queued.
        if (busy.value) return
        scope.launch {
            busy.value = true
            // `status` is replaced only when `action` returns. If it throws, the last known status
            // stays on screen.
            runCatching { status.value = action() }
                .onSuccess {
                    // A successful call can still return a status that carries an error text; a
                    // non-blank text is shown as a snackbar.
                    status.value.errorMessage
                        ?.takeIf { message -> message.isNotBlank() }
                        ?.let { message -> showMessage(scope, snackbarHostState, message) }
                }
                .onFailure { showMessage(scope, snackbarHostState, AppStrings.ui_mcp_action_failed) }
            // Reached on both success and failure, because `runCatching` absorbs the exception, so
            // `busy` is cleared in both cases.
            busy.value = false
        }
    }

    /**
     * Calls `onGranted` only when LAN access is not needed, when the platform lists no local
     * network permission, or when that permission is or becomes granted. On denial, `onGranted` is
     * never called.
     */
    private fun requestLocalNetworkPermissionIfNeeded(
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState,
        requiresLan: Boolean,
        onGranted: () -> Unit,
    ) {
        // Loopback-only setups skip the permission check, and `onGranted` runs synchronously on
        // the caller's thread.
        if (!requiresLan) {
            onGranted()
            return
        }
        // The permission is found by its id. A platform without a "local_network" entry is treated
        // as needing no permission.
        val permission = PlatformPermissionProvider.permissions()
            .firstOrNull { it.id == "local_network" }
        if (permission == null) {
            onGranted()
            return
        }
        // The status check runs inside the scope because it is called from click handlers that do
        // not suspend.
        scope.launch {
            val status = PlatformPermissionProvider.status(permission)
            if (status == PermissionStatus.Granted) {
                onGranted()
            } else {
                // The result comes back through a callback. Denial shows a message and leaves the
                // settings and the service untouched, because the apply step lives in `onGranted`.
                PlatformPermissionProvider.request(permission) { result ->
                    if (result == PermissionStatus.Granted) {
                        onGranted()
                    } else {
                        showMessage(
                            scope,
                            snackbarHostState,
                            AppStrings.ui_mcp_local_network_permission_denied,
                        )
                    }
                }
            }
        }
    }

    /**
     * Persists the enabled flag, then starts or stops the service through the busy gate.
     */
    private fun applyServiceEnabled(
        settingsStore: McpServerSettingsStore,
        savedSettings: MutableState<McpServerSettings>,
        service: McpHttpServiceInterface,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        status: MutableState<McpHttpServiceStatus>,
        snackbarHostState: SnackbarHostState,
        enabled: Boolean,
    ) {
        // The flag is written even if `runServiceAction` later drops the request as busy, so the
        // stored setting can differ from the running state until the next action.
        val saved = settingsStore.write(savedSettings.value.copy(enabled = enabled))
        savedSettings.value = saved
        // The service starts with the value returned by the store, not with the requested copy.
        runServiceAction(scope, busy, status, snackbarHostState) {
            if (enabled) {
                service.start(saved)
            } else {
                service.stop()
            }
        }
    }

    /**
     * Entry point for the on/off switch. Turning the service off never asks for permission, while
     * turning it on checks the local network permission only when the saved settings already have
     * LAN access turned on.
     */
    internal fun requestServiceEnabled(
        settingsStore: McpServerSettingsStore,
        savedSettings: MutableState<McpServerSettings>,
        service: McpHttpServiceInterface,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        status: MutableState<McpHttpServiceStatus>,
        snackbarHostState: SnackbarHostState,
        enabled: Boolean,
    ) {
        // Stopping needs no network permission, so it is applied immediately.
        if (!enabled) {
            applyServiceEnabled(
                settingsStore = settingsStore,
                savedSettings = savedSettings,
                service = service,
                scope = scope,
                busy = busy,
                status = status,
                snackbarHostState = snackbarHostState,
                enabled = false,
            )
            return
        }
        // Only the current `lanAccess` flag decides whether the permission is needed.
        requestLocalNetworkPermissionIfNeeded(
            scope = scope,
            snackbarHostState = snackbarHostState,
            requiresLan = savedSettings.value.lanAccess,
        ) {
            applyServiceEnabled(
                settingsStore = settingsStore,
                savedSettings = savedSettings,
                service = service,
                scope = scope,
                busy = busy,
                status = status,
                snackbarHostState = snackbarHostState,
                enabled = true,
            )
        }
    }

    /**
     * When no `settings` argument is passed, the default is evaluated from `savedSettings` at call
     * time.
     */
    private fun requestServiceRestart(
        savedSettings: MutableState<McpServerSettings>,
        service: McpHttpServiceInterface,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        status: MutableState<McpHttpServiceStatus>,
        snackbarHostState: SnackbarHostState,
        settings: McpServerSettings = savedSettings.value,
    ) {
        // A restart that binds to the LAN needs the same permission as a start, so a denied
        // permission leaves the service running with its old settings.
        requestLocalNetworkPermissionIfNeeded(
            scope = scope,
            snackbarHostState = snackbarHostState,
            requiresLan = settings.lanAccess,
        ) {
            // The restart goes through the same busy gate as start and stop, so it is dropped if
            // another service action is still running.
            runServiceAction(scope, busy, status, snackbarHostState) {
                restartServiceAction(service, settings)
            }
        }
    }

    /**
     * Persists the LAN flag and restarts the service only if it is enabled; a stopped service
     * picks up the flag on its next start from `savedSettings`.
     */
    private fun applyLanAccess(
        settingsStore: McpServerSettingsStore,
        savedSettings: MutableState<McpServerSettings>,
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState,
        service: McpHttpServiceInterface,
        busy: MutableState<Boolean>,
        status: MutableState<McpHttpServiceStatus>,
        enabled: Boolean,
    ) {
        // The write happens before any restart, so the restart below reads the updated `lanAccess`
        // value.
        val saved = settingsStore.write(savedSettings.value.copy(lanAccess = enabled))
        savedSettings.value = saved
        // The saved message appears even if the restart that follows fails or is dropped as busy.
        showMessage(scope, snackbarHostState, AppStrings.ui_mcp_saved)
        if (saved.enabled) {
            requestServiceRestart(
                savedSettings = savedSettings,
                service = service,
                scope = scope,
                busy = busy,
                status = status,
                snackbarHostState = snackbarHostState,
                settings = saved,
            )
        }
    }

    /**
     * Entry point for the LAN switch. Turning LAN access off is saved immediately, while turning
     * it on always asks for the permission first (`requiresLan = true`), even when the service is
     * stopped.
     */
    internal fun requestLanAccess(
        settingsStore: McpServerSettingsStore,
        savedSettings: MutableState<McpServerSettings>,
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState,
        service: McpHttpServiceInterface,
        busy: MutableState<Boolean>,
        status: MutableState<McpHttpServiceStatus>,
        enabled: Boolean,
    ) {
        // Narrowing access to loopback needs no permission, so it is applied at once.
        if (!enabled) {
            applyLanAccess(
                settingsStore = settingsStore,
                savedSettings = savedSettings,
                scope = scope,
                snackbarHostState = snackbarHostState,
                service = service,
                busy = busy,
                status = status,
                enabled = false,
            )
            return
        }
        // Unlike `requestServiceEnabled`, this passes `true` directly, because the setting is not
        // stored yet at this point.
        requestLocalNetworkPermissionIfNeeded(
            scope = scope,
            snackbarHostState = snackbarHostState,
            requiresLan = true,
        ) {
            applyLanAccess(
                settingsStore = settingsStore,
                savedSettings = savedSettings,
                scope = scope,
                snackbarHostState = snackbarHostState,
                service = service,
                busy = busy,
                status = status,
                enabled = true,
            )
        }
    }
}
