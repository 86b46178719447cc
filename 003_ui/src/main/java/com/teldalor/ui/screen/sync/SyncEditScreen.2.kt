/*
 * Builds the editing state for one sync configuration, either a new one or an existing one looked
 * up by id, and derives whether it can be saved. Presences are narrowed to online or active peers,
 * and the local device id comes from the caller or from the view model. For an existing config, a
 * block keyed on the config copies its source, destinations, filter, policies and backup settings
 * into the form state. A one-time effect then fills the ignore-file and directory options from
 * that config, from stored defaults, or from the built-in default. Destinations live as embedded
 * JSON that is parsed back into endpoints, and both the save check and the scope label are
 * computed from the resulting state.
 */
package com.teldalor.ui.screen.sync

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncBidiConflictPolicy
import com.teldalor.ui.state.main.SyncConflictPolicy
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncMode
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Screen route whose Content composable holds the form state for creating or editing a sync.
 */
class SyncEditScreen : AppScreenRoute {

    @Composable
    fun Content(
        syncId: String?,
        managementMode: SyncManagementMode,
        syncManager: SyncManager?,
        settingsDataStore: SettingsDataStore,
        devicePresences: List<DevicePresence?>,
        localDeviceUuid: String?,
        onDone: () -> Unit,
        viewModel: SyncListViewModel = hiltViewModel()
    ) {
        val localContext = LocalContext.current

        val observedPresences = devicePresences.ifEmpty { emptyList() }
        val onlinePeers: List<DevicePresence> =
            remember(observedPresences) {
                // Null entries are dropped and only ONLINE or ACTIVE presences remain, so a list
                // of null, an ONLINE peer and a peer with another status yields just the ONLINE
                // peer; the filter reruns only when the presence list changes.
                observedPresences.filterNotNull().filter { it.status == DeviceOnlineStatus.ONLINE || it.status == DeviceOnlineStatus.ACTIVE }
            }

        val resolvedLocalDeviceUuid: String? =
            remember(localDeviceUuid) {
                // A uuid passed by the caller wins, and the view model is asked only when it is
                // null.
                localDeviceUuid ?: viewModel.getLocalDeviceUuid()
            }

        // Edit mode follows only from syncId being present, even when the lookup below finds
        // nothing.
        val isEdit: Boolean = syncId != null
        // Null when there is no id or no manager; the lookup reruns only when the id or management
        // mode changes.
        val editing: SyncConfig? = remember(syncId, managementMode) { syncId?.let { id -> syncManager?.getSync(id) } }
        val config: SyncConfig? = if (isEdit) editing else null

        // Keyless remember sets the name once, so a later change of the edited config does not
        // refresh it.
        var name: String by remember { mutableStateOf(if (isEdit) (editing?.name ?: "") else "") }

        var enabled: Boolean by remember { mutableStateOf(true) }

        var backup: Boolean by remember { mutableStateOf(false) }

        // Destinations
        var destinationsJson: String by remember { mutableStateOf<String>("") }

        var chooseDestinations: Boolean by remember { mutableStateOf<Boolean>(false) }

        var browsingDestination: NetworkEntry? by
            remember {
                mutableStateOf<NetworkEntry?>(null)
            }

        var selectedDestinationPath: String by
            remember {
                mutableStateOf<String>("")
            }

        // Source
        var sourceType: SyncEndpointType by remember { mutableStateOf(SyncEndpointType.ANDROID) }

        var sourceRef: String by remember { mutableStateOf<String>("") }

        var sourcePath: String by remember { mutableStateOf<String>("") }

        var sourceReferenceJson: String by
            remember {
                mutableStateOf<String>("")
            }

        // Target
        var targetType: SyncEndpointType by remember { mutableStateOf(SyncEndpointType.ANDROID) }

        var targetRef: String by remember { mutableStateOf<String>("") }

        var targetPath: String by remember { mutableStateOf<String>("") }

        var targetReferenceJson: String by
            remember {
                mutableStateOf<String>("")
            }

        var includeSubdirectories: Boolean by
            remember {
                mutableStateOf(true)
            }

        var includeEmptyDirectories: Boolean by
            remember {
                mutableStateOf(true)
            }

        var useIgnoreFiles: Boolean by remember { mutableStateOf(false) }

        // Unlike the other fields, the ignore-file choices survive recreation through
        // rememberSaveable.
        var ignoreFileSelection: String by
            rememberSaveable {
                mutableStateOf(SYNC_EDIT_DEFAULT_IGNORE_FILE)
            }

        var ignoreFileDraftSelection: String by
            rememberSaveable {
                mutableStateOf(SYNC_EDIT_DEFAULT_IGNORE_FILE)
            }

        var availableIgnoreFileNames: List<String> by
            remember {
                mutableStateOf<List<String>>(emptyList())
            }

        var showIgnoreFileSelection: Boolean by remember { mutableStateOf(false) }

        // Snapshot of the last seen source, advanced by the effect that watches the source type
        // and reference.
        var previousSourceType: SyncEndpointType by remember { mutableStateOf(sourceType) }

        var previousSourceRef: String by remember { mutableStateOf(sourceRef) }

        var previousSourcePath: String by remember { mutableStateOf(sourcePath) }

        var filterRaw: String by remember { mutableStateOf("") }

        var conflictPolicy: SyncConflictPolicy by remember { mutableStateOf(SyncConflictPolicy.KEEP_BOTH) }

        // Mode
        var mode: SyncMode by remember { mutableStateOf(SyncMode.SYNC) }

        var bidiPolicy: SyncBidiConflictPolicy by
            remember {
                mutableStateOf(SyncBidiConflictPolicy.LAST_WRITER_WINS)
            }

        // Recycle bin
        var recycleEnabled: Boolean by remember { mutableStateOf(false) }

        var retentionText: String by remember { mutableStateOf("30") }

        // Übertragungssicherung: delete threshold
        var deleteThresholdText: String by remember { mutableStateOf("") }

        // Filter
        var includeRaw: String by remember { mutableStateOf("") }

        // Runs during composition each time config changes and writes the loaded values into the
        // form state. Destinations are replaced only while the JSON is blank, "[]" or "__NONE__",
        // so entries already picked stay in place. A config without a source fails the check with
        // IllegalStateException.
        remember(config) {
            if (config != null) {
                val s: SyncEndpoint? = config.source
                val isDestinationsStable: Boolean = destinationsJson.isNotBlank() && destinationsJson != "[]" && destinationsJson != "__NONE__"
                check(s != null)
                if (!isDestinationsStable) {
                    destinationsJson = syncEndpointsToEmbeddedJson(config.destinations)
                }
                sourceType = s.type
                sourceRef = s.referenceId
                // A blank stored path falls back to the documents directory for ANDROID sources
                // and to "/" for every other type.
                sourcePath = s.path.ifBlank { if (s.type == SyncEndpointType.ANDROID) android.os.Environment.DIRECTORY_DOCUMENTS else "/" }
                sourceReferenceJson = referenceToJsonForEdit(s)
                previousSourceType = sourceType
                previousSourceRef = sourceRef
                previousSourcePath = sourcePath
                includeRaw = config.filter.includePatterns.joinToString("\n")
                conflictPolicy = config.conflictPolicy
                if (config.mode != mode) {
                    mode = config.mode
                }
                if (config.bidiConflictPolicy != bidiPolicy) {
                    bidiPolicy = config.bidiConflictPolicy
                }
                recycleEnabled = config.backup.enabled
                retentionText = config.backup.retentionDays.toString()
                enabled = config.enabled
                // Rewritten only when the stored threshold differs from the parsed text, and a
                // value of zero or less shows as empty text. With a threshold of 50 and empty
                // text, the parse gives null, so the text becomes "50"; with a threshold of 0 it
                // becomes "".
                if (config.backup.deleteThreshold != deleteThresholdText.toIntOrNull()) {
                    deleteThresholdText = config.backup.deleteThreshold.takeIf { value -> value > 0 }?.toString().orEmpty()
                }
                filterRaw = ""
                filterRaw
            }
        }

        // Restarts when the browsed entry or the chosen path changes, but fills the path only
        // while an entry is set and the path is still empty. The entry's own path comes first,
        // then the largest resolved Samba path for its host and share across all default folder
        // types, then "/". Once a non-empty value is written, the rerun does nothing.
        LaunchedEffect(browsingDestination, selectedDestinationPath) {
            if (browsingDestination != null && selectedDestinationPath.isEmpty()) {
                val bd: NetworkEntry?
                try {
                    bd = browsingDestination
                    check(bd != null)
                    selectedDestinationPath = bd.path
                        .ifBlank {
                            largestResolvedSambaPath(
                                context = localContext,
                                types = DefaultRemoteFolderType.entries,
                                host = bd.host,
                                share = bd.share,
                            ).orEmpty()
                        }.ifBlank { "/" }
                } catch (ex: Exception) {
                    // Any failure while resolving falls back to the root path, so the path never
                    // stays empty.
                    Log.w("SyncEdit", "Failed to resolve default destination path", ex)
                    selectedDestinationPath = "/"
                }
            }
        }

        // Callback for picking a source: a null reference becomes empty text. When a network entry
        // is given, its provider, account, host, share, path, name and provider type enum name are
        // stored as JSON; otherwise the reference JSON is cleared.
        val onSourceSelected: (SyncEndpointType, String?, String, NetworkEntry?) -> Unit = { type: SyncEndpointType, ref: String?, path: String, entry: NetworkEntry? ->
            sourceType = type
            sourceRef = ref ?: ""
            sourcePath = path
            sourceReferenceJson =
                entry?.let { network ->
                    JSONObject()
                        .apply {
                            put("providerId", network.providerId)
                            put("accountId", network.accountId)
                            put("host", network.host)
                            put("share", network.share)
                            put("path", network.path)
                            put("name", network.name)
                            put("providerType", network.providerType.name)
                        }.toString()
                } ?: ""
        }

        val destinationEndpoints: List<SyncEndpoint>? =
            remember(destinationsJson) {
                // Parsed again only when the JSON text changes; a null or empty result blocks
                // saving.
                parseEmbeddedDestinationsJson(destinationsJson)
            }
        // Runs once on first composition. A new sync gets the built-in ignore file and stops
        // there. An edit with a loaded config takes every advanced option from it and stops. An
        // edit whose config was not found reads the first value of each stored default, and a
        // blank stored file name falls back to the built-in one.
        LaunchedEffect(Unit) {
            val cfg = config

            // Für neue Sync: Default setzen
            if (!isEdit) {
                ignoreFileSelection = SYNC_EDIT_DEFAULT_IGNORE_FILE
                ignoreFileDraftSelection = SYNC_EDIT_DEFAULT_IGNORE_FILE
                return@LaunchedEffect
            }

            // Edit: Wenn Config existiert, direkt verwenden – kein DataStore-Wert darf mehr überschreiben.
            if (cfg != null) {
                ignoreFileSelection = cfg.advancedConfig.ignoreFileName
                ignoreFileDraftSelection = cfg.advancedConfig.ignoreFileName
                useIgnoreFiles = cfg.advancedConfig.useIgnoreFilesDuringSync
                includeSubdirectories = cfg.advancedConfig.includeSubdirectories
                includeEmptyDirectories = cfg.advancedConfig.includeEmptyDirectories
                return@LaunchedEffect
            }

            // Fallback: DataStore-Wert laden, sonst Default
            ignoreFileSelection = settingsDataStore.defaultSyncAdvancedIgnoreFileName.first().ifBlank { SYNC_EDIT_DEFAULT_IGNORE_FILE }
            // The draft starts equal to the committed selection so both show the same file.
            ignoreFileDraftSelection = ignoreFileSelection
            useIgnoreFiles = settingsDataStore.defaultSyncAdvancedUseIgnoreFilesDuringSync.first()
            includeSubdirectories = settingsDataStore.defaultSyncAdvancedIncludeSubdirectories.first()
            includeEmptyDirectories = settingsDataStore.defaultSyncAdvancedIncludeEmptyDirectories.first()
        }
        // Keeps the previous type and reference in step with the source once either changes; the
        // previous path is not touched here.
        LaunchedEffect(sourceType, sourceRef) {
            if (sourceType != previousSourceType || sourceRef != previousSourceRef) {
                previousSourceType = sourceType
                previousSourceRef = sourceRef
            }
        }

        // Saving needs a non-blank name, a reference for PHONE sources and at least one parsed
        // destination. For example, a PHONE source with an empty reference blocks saving even when
        // the name and destinations are set.
        val canSave: Boolean = name.isNotBlank() && !(sourceType == SyncEndpointType.PHONE && sourceRef.isBlank()) && !destinationEndpoints.isNullOrEmpty()

        // Device mode shows the device task label with the uuid, or the local task label when
        // there is no uuid; every other mode shows the app label with the uuid or "-".
        val scopeLabel: String =
            if (managementMode == SyncManagementMode.DEVICE) {
                resolvedLocalDeviceUuid?.let { id -> stringResource(com.teldalor.R.string.sync_management_scope_device_task, id) } ?: stringResource(com.teldalor.R.string.sync_management_scope_local_task)
            } else {
                stringResource(com.teldalor.R.string.sync_management_scope_app, resolvedLocalDeviceUuid ?: "-")
            }
    }
}
