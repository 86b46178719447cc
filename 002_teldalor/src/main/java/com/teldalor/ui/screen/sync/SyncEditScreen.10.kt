/*
 * Builds the content of the lazy grid used to edit a sync: a name section, a source endpoint
 * section, a target endpoint section, an options section and a schedule section, added in that
 * order. Every value the controls show or change arrives as a MutableState or list passed in by
 * the caller. The builder only adds items and wires each one to its state. Grid placement comes
 * from span helpers, which read the LazyGridItemSpanScope handed to each span lambda. Items depend
 * on the current source type, target type and schedule type, so the visible rows follow those
 * selections.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncScheduleType
import kotlinx.coroutines.CoroutineScope

/**
 * The builder is a private extension on LazyGridScope, so it can only be called from inside this
 * object, within a lazy grid's content lambda.
 */
@Suppress("unused")
object SyncEditScreen : AppScreenRoute {
    // Lays out the items of the sync editing grid; the reference selectors and the interval
    // settings only appear for non-local endpoints and the interval schedule respectively.
    private fun LazyGridScope.syncEditGridItems(
        sourceOptions: List<Any>,
        targetOptions: List<Any>,
        name: MutableState<String>,
        validationError: String?,
        sourceType: MutableState<SyncEndpointType>,
        sourcePath: MutableState<String>,
        sourceRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        sourceDisplayOptions: List<Any>,
        snackbarHostState: SnackbarHostState,
        deviceNameById: Map<Any, Any>,
        targetType: MutableState<SyncEndpointType>,
        targetPath: MutableState<String>,
        targetRef: MutableState<String>,
        targetSelectorDesk: DiskBase,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        targetDisplayOptions: List<Any>,
        conflictPolicy: MutableState<String>,
        includeSubdirectories: MutableState<Boolean>,
        includeEmptyDirectories: MutableState<Boolean>,
        ignoreFileNames: List<String>,
        useIgnoreFiles: MutableState<Boolean>,
        ignoreFileDraftSelection: MutableState<List<String>>,
        ignoreFileSelection: MutableState<List<String>>,
        showIgnoreFileSelection: MutableState<Boolean>,
        availableIgnoreFileNames: MutableState<List<String>>,
        filterRaw: MutableState<String>,
        scheduleType: MutableState<SyncScheduleType>,
        enabled: MutableState<Boolean>,
        intervalMinutesText: MutableState<String>,
    ) {
        // The order of item calls is the order the rows appear in the grid. In each span lambda,
        // `this` is the span scope, which the helper uses to size the item.
        item(
            span = { nameHeaderSpan(this) },
            content = SyncEditSections.nameHeader,
        )

        // The validation error is passed with the name state, so the field can show the message
        // next to the value it concerns.
        item(
            span = { nameFieldSpan(this) },
        ) { nameField(name, validationError, this) }

        item(
            span = { sourceHeaderSpan(this) },
            content = SyncEditSections.sourceHeader,
        )

        // With no span lambda, this item takes the grid's default single-cell span.
        item { sourceTypeSelector(sourceType, this) }

        item(
            span = { sourcePathSpan(this) },
        ) {
            // The path field gets the same sourcePath, sourceRef and selector state objects as the
            // reference selector below, so a change made through one is seen by the other.
            sourcePathField(
                sourcePath, sourceType, sourceRef, coroutineScope, sourceSelectorDesk,
                selectedSourcePath, showSourcePathSelector, sourceDisplayOptions,
                snackbarHostState, deviceNameById, this,
            )
        }

        // This reads sourceType.value inside the builder, so changing the source type re-runs it
        // and adds or removes these rows.
        if (sourceType.value != SyncEndpointType.Local) {
            // For a non-local source with an empty option list, the notice is added and the
            // reference selector is still added after it. A local source gets neither row.
            if (sourceOptions.isEmpty()) item(
                span = { noSourceOptionsSpan(this) },
                content = SyncEditSections.noSourceOptionsNotice,
            )

            item(
                span = { sourceRefSpan(this) },
            ) {
                sourceRefSelector(
                    sourcePath, sourceType, sourceRef, coroutineScope, sourceSelectorDesk,
                    selectedSourcePath, showSourcePathSelector, snackbarHostState, this,
                )
            }
        }

        // The target section repeats the source layout with its own state objects, so editing one
        // endpoint never changes the other.
        item(
            span = { targetHeaderSpan(this) },
            content = SyncEditSections.targetHeader,
        )

        item { targetTypeSelector(targetType, this) }

        item(
            span = { targetPathSpan(this) },
        ) {
            targetPathField(
                targetPath, targetType, targetRef, coroutineScope, targetSelectorDesk,
                selectedTargetPath, showTargetPathSelector, targetDisplayOptions,
                snackbarHostState, deviceNameById, this,
            )
        }

        if (targetType.value != SyncEndpointType.Local) {
            // The empty-options check uses targetOptions only; sourceOptions has no effect on
            // whether this notice appears.
            if (targetOptions.isEmpty()) item(
                span = { noTargetOptionsSpan(this) },
                content = SyncEditSections.noTargetOptionsNotice,
            )

            item(
                span = { targetRefSpan(this) },
            ) {
                targetRefSelector(
                    targetPath, targetType, targetRef, coroutineScope, targetSelectorDesk,
                    selectedTargetPath, showTargetPathSelector, snackbarHostState, this,
                )
            }
        }

        item(
            span = { optionsHeaderSpan(this) },
            content = SyncEditSections.optionsHeader,
        )

        item(
            span = { conflictPolicySpan(this) },
        ) { conflictPolicySelector(conflictPolicy, this) }

        item(
            span = { includeSubdirectoriesSpan(this) },
        ) { includeSubdirectoriesSwitch(includeSubdirectories, this) }

        item(
            span = { includeEmptyDirectoriesSpan(this) },
        ) { includeEmptyDirectoriesSwitch(includeEmptyDirectories, this) }

        // The selector receives both a draft and a committed selection plus the dialog visibility
        // flag, so choices can be staged apart from the saved list.
        item(
            span = { ignoreFilesSpan(this) },
        ) {
            ignoreFilesSelector(
                ignoreFileNames, useIgnoreFiles, ignoreFileDraftSelection, ignoreFileSelection,
                showIgnoreFileSelection, availableIgnoreFileNames, this,
            )
        }

        item(
            span = { filterSpan(this) },
        ) { filterField(filterRaw, this) }

        item(
            span = { scheduleHeaderSpan(this) },
            content = SyncEditSections.scheduleHeader,
        )

        item(
            span = { scheduleTypeSpan(this) },
        ) { scheduleTypeSelector(scheduleType, this) }

        // For any schedule type other than Interval, the grid ends at the schedule type selector,
        // and enabled and intervalMinutesText keep their values without being shown.
        if (scheduleType.value == SyncScheduleType.Interval) {
            item(
                span = { enabledSpan(this) },
            ) { enabledSwitch(enabled, this) }

            // The interval is held as raw text, so this field accepts input that is not a number,
            // and it takes the default single-cell span.
            item { intervalMinutesField(intervalMinutesText, this) }
        }
    }
}
