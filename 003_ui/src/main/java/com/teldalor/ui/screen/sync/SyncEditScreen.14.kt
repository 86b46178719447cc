package com.teldalor.ui.screen.sync

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.SyncBidiConflictPolicy
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope

class SyncEditScreen(
    private val takeOwnership: Boolean = false
) : AppScreenRoute {
    /** Adds the items of the edit form to the grid. */
    private fun LazyGridScope.syncEditItems(
        sourceOptions: List<*>,
        targetOptions: List<*>,
        template: SyncTask,
        name: MutableState<*>,
        validationError: String?,
        sourceType: MutableState<SyncEndpointType>,
        sourcePath: MutableState<*>,
        sourceReferenceJson: MutableState<*>,
        sourceRef: MutableState<*>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase,
        selectedSourcePath: MutableState<*>,
        showSourcePathSelector: MutableState<*>,
        sourceDisplayOptions: List<*>,
        snackbarHostState: SnackbarHostState,
        deviceNameById: Map<*, *>,
        targetType: MutableState<SyncEndpointType>,
        targetPath: MutableState<*>,
        targetReferenceJson: MutableState<*>,
        targetRef: MutableState<*>,
        targetSelectorDesk: DiskBase,
        selectedTargetPath: MutableState<*>,
        showTargetPathSelector: MutableState<*>,
        targetDisplayOptions: List<*>,
        backup: MutableState<Boolean>,
        editingTask: SyncTask?,
        enabled: MutableState<*>,
        destinations: List<*>,
        networkState: NetworkState,
        destinationsJson: MutableState<*>,
        chooseDestinations: MutableState<*>,
        browsingDestination: MutableState<*>,
        mode: MutableState<SyncMode>,
        bidiPolicy: MutableState<SyncBidiConflictPolicy>,
        recycleEnabled: MutableState<Boolean>,
        retentionText: MutableState<String>,
        deleteThresholdText: MutableState<String>,
        conflictPolicy: MutableState<*>,
        showDisableRecycle: MutableState<*>,
        includeSubdirectories: MutableState<*>,
        includeEmptyDirectories: MutableState<*>,
        ignoreFileNames: List<*>,
        useIgnoreFiles: MutableState<*>,
        ignoreFileDraftSelection: MutableState<*>,
        ignoreFileSelection: MutableState<*>,
        showIgnoreFileSelection: MutableState<*>,
        availableIgnoreFileNames: MutableState<*>,
        includeRaw: MutableState<*>,
        filterRaw: MutableState<*>,
        retryCountText: MutableState<String>,
        timeoutSecondsText: MutableState<String>,
        parallelismText: MutableState<String>,
        notifyLevel: MutableState<*>,
        scheduleType: MutableState<*>,
        intervalMinutesText: MutableState<*>,
        scheduleTimeText: MutableState<*>,
        scheduleWeekdays: MutableState<*>,
        triggerOnDeviceConnect: MutableState<*>,
        triggerOnNetworkAvailable: MutableState<*>,
        requireWifi: MutableState<*>,
        requireCharging: MutableState<*>
    ) {
        // When takeOwnership is set, the notice is added before every other item so it leads the
        // form. This is the only place the flag is read.
        if (takeOwnership) {
            item(span = { GridItemSpan(maxLineSpan) }) { TakeOwnershipNotice() }
        }
        // Items appear in the grid in the order they are added here. A span of maxLineSpan fills a
        // whole row; items without a span, like the name field, take a single cell.
        item(span = { GridItemSpan(maxLineSpan) }) { TaskSectionHeader() }
        item { TaskNameField(name, validationError) }

        item(span = { GridItemSpan(maxLineSpan) }) { SourceSectionHeader() }
        item { SourceTypeSelector(sourceType) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            SourcePathField(
                sourcePath, sourceReferenceJson, sourceType, sourceRef, coroutineScope,
                sourceSelectorDesk, selectedSourcePath, showSourcePathSelector,
                sourceDisplayOptions, snackbarHostState, deviceNameById
            )
        }
        // Non-local endpoints get an extra path picker, preceded by a hint when no option exists.
        if (sourceType.value != SyncEndpointType.Local) {
            // An empty option list adds the hint but still adds the selector, so a non-local
            // endpoint always gets a picker.
            if (sourceOptions.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { NoSourceOptionsHint() }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                SourcePathSelector(
                    sourcePath, sourceReferenceJson, sourceType, sourceRef, coroutineScope,
                    sourceSelectorDesk, selectedSourcePath, showSourcePathSelector, snackbarHostState
                )
            }
        }

        item(span = { GridItemSpan(maxLineSpan) }) { TargetSectionHeader() }
        item { TargetTypeSelector(targetType) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            TargetPathField(
                targetPath, targetReferenceJson, targetType, targetRef, coroutineScope,
                targetSelectorDesk, selectedTargetPath, showTargetPathSelector,
                targetDisplayOptions, snackbarHostState, deviceNameById
            )
        }
        // This mirrors the source branch so both endpoints follow the same rule.
        if (targetType.value != SyncEndpointType.Local) {
            if (targetOptions.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { NoTargetOptionsHint() }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                TargetPathSelector(
                    targetPath, targetReferenceJson, targetType, targetRef, coroutineScope,
                    targetSelectorDesk, selectedTargetPath, showTargetPathSelector, snackbarHostState
                )
            }
        }

        // The same enabled state is also passed to ScheduleSettings, so the backup switch and the
        // schedule settings act on one value.
        item(span = { GridItemSpan(maxLineSpan) }) { BackupSwitch(backup, editingTask, enabled) }
        // Destinations are offered for backups and for templates that already select sources.
        if (backup.value || template.selectedSources.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                DestinationsSelector(
                    destinations, networkState, destinationsJson, chooseDestinations, browsingDestination
                )
            }
        }

        item(span = { GridItemSpan(maxLineSpan) }) { SyncSectionHeader() }
        // The settings are passed in as plain values and written back through callbacks. A mode
        // change goes through applyModeChange together with conflictPolicy instead of setting mode
        // directly. Turning the recycle bin on or off goes through applyRecycleEnabledChange
        // together with showDisableRecycle.
        syncModeSettings(
            mode.value,
            bidiPolicy.value,
            recycleEnabled.value,
            retentionText.value,
            deleteThresholdText.value,
            { next -> applyModeChange(mode, conflictPolicy, next) },
            { bidiPolicy.value = it },
            { next -> applyRecycleEnabledChange(recycleEnabled, showDisableRecycle, next) },
            { retentionText.value = it },
            { deleteThresholdText.value = it }
        )
        // Conflict handling is shown only for Update and BackupThenClean.
        if (mode.value == SyncMode.Update || mode.value == SyncMode.BackupThenClean) {
            // This row exists only while the condition above holds. Switching to another mode
            // removes it from the grid but keeps the value in conflictPolicy.
            item(span = { GridItemSpan(maxLineSpan) }) { ConflictPolicySelector(mode, conflictPolicy) }
        }
        item(span = { GridItemSpan(maxLineSpan) }) { IncludeSubdirectoriesSwitch(includeSubdirectories) }
        item(span = { GridItemSpan(maxLineSpan) }) { IncludeEmptyDirectoriesSwitch(includeEmptyDirectories) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            IgnoreFilesSettings(
                ignoreFileNames, useIgnoreFiles, ignoreFileDraftSelection, ignoreFileSelection,
                showIgnoreFileSelection, availableIgnoreFileNames
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) { IncludeFilterField(includeRaw) }
        item(span = { GridItemSpan(maxLineSpan) }) { ExcludeFilterField(filterRaw) }

        // The retry, timeout and parallelism fields hold raw text. Each edit is stored unparsed,
        // and nothing here checks that it is a number.
        syncExecutionSettings(
            retryCountText.value,
            timeoutSecondsText.value,
            parallelismText.value,
            { retryCountText.value = it },
            { timeoutSecondsText.value = it },
            { parallelismText.value = it }
        )
        // This item has no span, so it takes a single cell like the type selectors.
        item { NotifyLevelSelector(notifyLevel) }

        item(span = { GridItemSpan(maxLineSpan) }) { ScheduleSectionHeader() }
        item(span = { GridItemSpan(maxLineSpan) }) {
            ScheduleSettings(scheduleType, enabled, intervalMinutesText, scheduleTimeText, scheduleWeekdays)
        }
        // The trigger switches and the Wi-Fi and charging flags come after the schedule settings
        // as a separate full-width item.
        item(span = { GridItemSpan(maxLineSpan) }) {
            TriggerConditionSettings(triggerOnDeviceConnect, triggerOnNetworkAvailable, requireWifi, requireCharging)
        }
    }
}
