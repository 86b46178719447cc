/*
 * Builds grid items for the target section of the sync edit screen: a target field that switches
 * between a path text field and a device dropdown, a plain path field, full-row span helpers and a
 * conflict policy handler. Every value lives in MutableState holders owned by the caller, so each
 * edit writes into shared screen state and recomposes whatever reads it. Both path fields pass the
 * same type, ref, path, selection and visibility states to contentOpenTargetPathSelector, so the
 * two buttons open the picker the same way.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.components.menu.EditableExposedOutlinedDropdownMenu
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncConflictPolicy
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

/**
 * The helpers sit in the companion object, so they hold no instance state and receive everything
 * they touch as parameters.
 */
class SyncEditScreen : AppScreenRoute {
    companion object {
        // Local targets get a path field; other targets pick their reference from a dropdown.
        @Composable
        private fun contentItem13(
            targetPathState: MutableState<String>,
            targetTypeState: MutableState<SyncEndpointType>,
            targetRefState: MutableState<String>,
            coroutineScope: CoroutineScope,
            targetSelectorDesk: DiskBase,
            selectedTargetPathState: MutableState<String>,
            showTargetPathSelectorState: MutableState<Boolean>,
            targetDisplayOptions: List<SyncEndpoint>,
            snackbarHostState: SnackbarHostState,
            deviceNameById: Map<String, String>,
            itemScope: LazyGridItemScope
        ) {
            // The full-width Box lets whichever branch is chosen fill the whole grid cell.
            Box(
                modifier = Modifier.fillMaxWidth()
            ) {
                // The type is read through contentTargetType on each recomposition, so changing
                // targetTypeState swaps the path field for the dropdown and back without further
                // wiring.
                if (contentTargetType(targetTypeState) == SyncEndpointType.Local) {
                    // Typed edits go through contentItem13TargetPathChanged, while the path field
                    // in contentItem16 calls setContentTargetPath directly.
                    SyncPathTextField(
                        value = contentTargetPath(targetPathState),
                        onValueChange = { contentItem13TargetPathChanged(targetPathState, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = AppStrings.ui_target_path,
                        buttonLabel = AppStrings.ui_select_target_path,
                        onButtonClick = {
                            contentOpenTargetPathSelector(
                                coroutineScope,
                                targetSelectorDesk,
                                targetTypeState,
                                targetRefState,
                                snackbarHostState,
                                targetPathState,
                                selectedTargetPathState,
                                showTargetPathSelectorState
                            )
                        }
                    )
                } else {
                    // The dropdown lists only the labels of targetDisplayOptions. The shown value
                    // is resolved from the current type, ref, device names and options by
                    // contentSelectedRefLabel. The chosen text is handed to
                    // contentItem13TargetRefChanged together with the same option list.
                    EditableExposedOutlinedDropdownMenu(
                        items = StringListUiState(targetDisplayOptions.map { it.label }),
                        currentValue = contentSelectedRefLabel(
                            deviceNameById,
                            contentTargetType(targetTypeState),
                            contentTargetRef(targetRefState),
                            targetDisplayOptions
                        ),
                        onValueChange = { contentItem13TargetRefChanged(targetDisplayOptions, targetRefState, it) },
                        modifier = Modifier.fillMaxWidth(),
                        isEnabled = true,
                        label = { Text(AppStrings.ui_target_device) }
                    )
                }
            }
        }

        /**
         * maxLineSpan makes the item take a whole row whatever the column count; in a three-column
         * grid this returns a span of 3.
         */
        private fun contentItemSpan14(itemScope: LazyGridItemSpanScope): GridItemSpan =
            GridItemSpan(itemScope.maxLineSpan)

        /**
         * Same full-row span as contentItemSpan14, used for a separate grid item.
         */
        private fun contentItemSpan15(itemScope: LazyGridItemSpanScope): GridItemSpan =
            GridItemSpan(itemScope.maxLineSpan)

        /**
         * Shows the target path field without checking the endpoint type, so it appears even when
         * the target is not Local.
         */
        @Composable
        private fun contentItem16(
            targetPathState: MutableState<String>,
            targetTypeState: MutableState<SyncEndpointType>,
            targetRefState: MutableState<String>,
            coroutineScope: CoroutineScope,
            targetSelectorDesk: DiskBase,
            selectedTargetPathState: MutableState<String>,
            showTargetPathSelectorState: MutableState<Boolean>,
            snackbarHostState: SnackbarHostState,
            itemScope: LazyGridItemScope
        ) {
            // Button clicks pass the same eight arguments in the same order as the Local branch of
            // contentItem13.
            SyncPathTextField(
                value = contentTargetPath(targetPathState),
                onValueChange = { setContentTargetPath(targetPathState, it) },
                modifier = Modifier.fillMaxWidth(),
                label = AppStrings.ui_target_path,
                buttonLabel = AppStrings.ui_select_target_path,
                onButtonClick = {
                    contentOpenTargetPathSelector(
                        coroutineScope,
                        targetSelectorDesk,
                        targetTypeState,
                        targetRefState,
                        snackbarHostState,
                        targetPathState,
                        selectedTargetPathState,
                        showTargetPathSelectorState
                    )
                }
            )
        }

        /**
         * Full-row span, as in contentItemSpan14.
         */
        private fun contentItemSpan17(itemScope: LazyGridItemSpanScope): GridItemSpan =
            GridItemSpan(itemScope.maxLineSpan)

        /**
         * Full-row span, as in contentItemSpan14.
         */
        private fun contentItemSpan18(itemScope: LazyGridItemSpanScope): GridItemSpan =
            GridItemSpan(itemScope.maxLineSpan)

        /**
         * Takes the policy first and the state second, which is the reverse of
         * setContentConflictPolicy, so it can be called directly with a picked policy.
         */
        private fun contentConflictPolicyChanged(
            policy: SyncConflictPolicy,
            conflictPolicyState: MutableState<SyncConflictPolicy>
        ) {
            // The parameters are swapped into the setter's order, state first and policy second.
            setContentConflictPolicy(conflictPolicyState, policy)
        }
    }
}
