/*
 * Shows a screen of file-share history records, filtered by direction (sent or received) and by
 * transfer status, with refresh, clear-all and a detail dialog. Content keeps all screen state in
 * remembered MutableState values. A LaunchedEffect keyed on the two direction flags and the status
 * filter calls reloadHistories, which turns the flags into a ShareHistoryDirection, queries
 * ShareHistoryStore on Dispatchers.Default and writes the result into histories. The refresh job,
 * the clear job and each grid cell receive these same state objects, so they all read and write
 * one shared list, selection and dialog flag.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.ShareHistoryDirection
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.ui.components.fileshare.FileShareHistoryDetailDialog
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareStatus
import com.teldalor.ui.components.scaffold.AppScaffold

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.compose.koinInject

import strings.AppStrings

/**
 * A screen route with no fields of its own, so every piece of state lives in the composition
 * through remember and is lost when the screen leaves it.
 */
class FileShareHistoryScreen : AppScreenRoute {

    /**
     * Builds the top bar, the filter row, the history grid and the optional detail dialog; every
     * control changes state and never calls the store directly, except refresh and clear, which
     * launch jobs.
     */
    @Composable
    override fun Content() {
        // Used only by the back button, which pops this screen.
        val navigator   = LocalAppNavigator.currentOrThrow
        val historyStore = koinInject<ShareHistoryStore>()

        // Holds the rows currently shown; the reload effect, the refresh job, the clear job and
        // the grid cells all write to it.
        val histories           = remember { mutableStateOf(listOf<FileShareHistory>()) }
        // The dialog shows only while this flag is true and selectedHistory is non-null.
        val showDetailDialog    = remember { mutableStateOf(false) }
        val selectedHistory     = remember { mutableStateOf<FileShareHistory?>(null) }
        // Direction is kept as two booleans; both segment buttons always set them as an opposite
        // pair, so starting with outgoing true and incoming false means the first load asks for
        // OUTGOING.
        val showOutgoing        = remember { mutableStateOf(true) }    // 默认显示发出
        val showIncoming        = remember { mutableStateOf(false) }
        // A null value means no status filter, and it matches the null key in statusFilterOptions.
        val statusFilter        = remember { mutableStateOf<FileShareStatus?>(null) }  // null = 全部
        val snackbarHostState   = remember { SnackbarHostState() }
        val coroutineScope      = rememberCoroutineScope()

        // 可选状态列表（"全部" 用 null 表示）
        val statusFilterOptions = mapOf<FileShareStatus?, String>(
            null                       to AppStrings.ui_all,
            FileShareStatus.WAITING    to AppStrings.ui_waiting,
            FileShareStatus.SENDING    to AppStrings.ui_transmitting,
            FileShareStatus.COMPLETED  to AppStrings.ui_completed,
            FileShareStatus.REJECTED   to AppStrings.ui_rejected,
            FileShareStatus.ERROR      to AppStrings.ui_error,
        )

        // Reload when direction/status filter changes
        LaunchedEffect(showOutgoing.value, showIncoming.value, statusFilter.value) {
            // The effect also runs on first composition, and a key change cancels a reload still
            // running before starting a new one. Example: tapping the received segment flips the
            // flags to (false, true), which restarts the effect with INCOMING and the current
            // status filter.
            histories.value = reloadHistories(showOutgoing, showIncoming, historyStore, statusFilter)
        }

        // The snackbar host is handed to the scaffold so the clear job and the grid cells can show
        // messages through the shared snackbarHostState.
        AppScaffold (
            topBar = {
                TopAppBar(
                    title         = { Text(AppStrings.ui_history_record) },
                    navigationIcon = {
                        IconButton(
                            onClick = remember(navigator) { { navigator.pop() } }
                        ) { Icon(Icons.Default.ArrowBack, contentDescription = AppStrings.ui_back) }
                    },
                    actions = {
                        IconButton(onClick = remember(coroutineScope, historyStore) { {
                            // The refresh runs on Dispatchers.Default and reads the current
                            // direction and status filters, like the reload on a filter change.
                            coroutineScope.launch(Dispatchers.Default) { ReloadHistoriesJob(showOutgoing, showIncoming, historyStore, statusFilter, histories)() }
                        } }) {
                            // The refresh job gets the histories state so it can write the
                            // reloaded list itself instead of returning it.
                            Icon(Icons.Default.Refresh, contentDescription = null)
                        }
                        IconButton(onClick = { coroutineScope.launch { ClearHistorySnackbarJob(snackbarHostState, historyStore, histories)() } }) {
                            // The clear job is built and invoked right away, launched without a
                            // dispatcher, so it starts in the composition scope's context; it gets
                            // histories so it can update the shown list.
                            Icon(Icons.Default.DeleteSweep, contentDescription = AppStrings.ui_clear_all)
                        }
                    }
                )
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
        ) { innerPadding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // direction + 状态 filter toggles in one row
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment     = Alignment.Top,
                ) {
                    // itemShape(index, count) gives the first segment rounded left corners and the
                    // second rounded right corners, because both use count 2.
                    SingleChoiceSegmentedButtonRow {
                        // Selecting sent clears the received flag in the same click, keeping
                        // exactly one direction active.
                        SegmentedButton(
                            selected = showOutgoing.value,
                            onClick  = { showOutgoing.value = true; showIncoming.value = false },
                            shape    = SegmentedButtonDefaults.itemShape(0, 2),
                            label    = { Text(AppStrings.ui_sent) },
                        )
                        // Mirrors the sent segment with the flags swapped.
                        SegmentedButton(
                            selected = showIncoming.value,
                            onClick  = { showOutgoing.value = false; showIncoming.value = true },
                            shape    = SegmentedButtonDefaults.itemShape(1, 2),
                            label    = { Text(AppStrings.ui_received) },
                        )
                    }
                    // The box gives the DropdownMenu an anchor, so the menu opens at the filter
                    // button's top-start corner.
                    Box(modifier = Modifier.wrapContentSize(Alignment.TopStart)) {
                        // 状态筛选下拉
                        val statusMenuExpanded = remember { mutableStateOf(false) }
                        // The label turns primary-coloured whenever a status filter is set,
                        // marking a non-default filter; with null it keeps the surrounding content
                        // colour.
                        TextButton(
                            onClick = { statusMenuExpanded.value = true },
                            colors  = ButtonDefaults.textButtonColors(
                                contentColor = if (statusFilter.value != null)
                                    MaterialTheme.colorScheme.primary
                                else
                                    LocalContentColor.current
                            )
                        ) {
                            // Looking up a null key returns the "all" label, because the map
                            // stores null as a real key; the elvis fallback covers a status that
                            // is absent from the map.
                            Text(
                                statusFilterOptions[statusFilter.value] ?: AppStrings.ui_all
                            )
                            // Separates the label text from the tune icon.
                            Spacer(Modifier.width(8.dp))
                            Icon(Icons.Default.Tune, contentDescription = AppStrings.ui_status_filter)
                        }
                        // Closes when the user taps outside it or picks an item.
                        DropdownMenu(
                            expanded            = statusMenuExpanded.value,
                            onDismissRequest    = { statusMenuExpanded.value = false },
                        ) {
                            // mapOf keeps insertion order, so the menu lists "all" first and then
                            // WAITING, SENDING, COMPLETED, REJECTED and ERROR. Picking one sets
                            // statusFilter, which restarts the reload effect.
                            statusFilterOptions.forEach { (filter, label) ->
                                DropdownMenuItem(
                                    text    = { Text(label) },
                                    onClick = {
                                        statusFilter.value = filter
                                        statusMenuExpanded.value = false
                                    }
                                )
                            }
                        }
                    }
                }
                // GridList receives the empty flag from the list size.
                com.teldalor.ui.components.grid.GridList(
                    modifier          = Modifier.fillMaxSize(),
                    isEmpty           = histories.value.isEmpty(),
                ) {
                    // Rows are keyed by id, so ids must be unique within the list, since a lazy
                    // grid rejects duplicate keys. The cell factory gets every shared state and is
                    // then invoked with the grid scope and the row index.
                    items(
                        count = histories.value.size,
                        key   = { index -> histories.value[index].id }
                    ) { index ->
                        FileShareHistoryGridItem(
                            items                 = histories.value,
                            coroutineScope        = coroutineScope,
                            historyStore          = historyStore,
                            snackbarHostState     = snackbarHostState,
                            showOutgoingOnlyState = showOutgoing,
                            showIncomingOnlyState = showIncoming,
                            statusFilterState     = statusFilter,
                            historiesState        = histories,
                            selectedHistoryState  = selectedHistory,
                            showDetailDialogState = showDetailDialog,
                        )(this, index)
                    }
                }
            }

            // Detail dialog
            if (showDetailDialog.value) {
                // Dismissing clears only the flag and leaves selectedHistory set, so the next
                // selection overwrites it.
                selectedHistory.value?.let { history ->
                    FileShareHistoryDetailDialog(
                        history = history,
                        onDismiss = { showDetailDialog.value = false },
                    )
                }
            }
        }
    }

    /**
     * Internal helpers shared by the screen and the jobs it launches, so they can reload the list
     * or change state without direct access to the composable's locals.
     */
    companion object {
    /** 按当前方向与状态筛选条件查询历史列表 */
    internal suspend fun reloadHistories(
        showOutgoing: MutableState<Boolean>,
        showIncoming: MutableState<Boolean>,
        historyStore: ShareHistoryStore,
        statusFilter: MutableState<FileShareStatus?>,
    ): List<FileShareHistory> {
        // Outgoing wins if both flags are true; (true, false) gives OUTGOING, (false, true) gives
        // INCOMING, and (false, false) gives null, which the segment buttons never produce.
        val direction = when {
            showOutgoing.value -> ShareHistoryDirection.OUTGOING
            showIncoming.value -> ShareHistoryDirection.INCOMING
            else               -> null
        }
        // The direction is fixed before the switch, but the status filter is read inside the
        // Default block, so a filter change made in between is the one passed to the query.
        return withContext(Dispatchers.Default) {
            historyStore.query(direction, statusFilter.value)
        }
    }

    /**
     * Replaces the whole list, so the grid recomposes with the new count and keys.
     */
    internal fun setHistories(histories: MutableState<List<FileShareHistory>>, value: List<FileShareHistory>) {
        histories.value = value
    }

    /**
     * Stores the record the detail dialog will show.
     */
    internal fun setSelectedHistory(selectedHistory: MutableState<FileShareHistory?>, value: FileShareHistory?) {
        selectedHistory.value = value
    }

    /**
     * Setting true shows the dialog only if a record is already selected.
     */
    internal fun setShowDetailDialog(showDetailDialog: MutableState<Boolean>, value: Boolean) {
        showDetailDialog.value = value
    }
    }
}
