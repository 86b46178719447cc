/*
 * Shows one task's results as a filterable list, with a button that asks TaskState to delete or
 * cancel the task. The task and its results are re-read from the injected TaskState whenever its
 * revision changes, and the task falls back to the one passed to the constructor once its key is
 * gone from the list. Search works in two stages: typed text and a regex flag are kept apart from
 * the applied search, and applySearch copies them across only when the pattern compiles. The
 * applied text, regex and selected message types together decide which entries
 * filterTaskResultListItems keeps.
 */
package com.teldalor.ui.screen.task

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.teldalor.data.StatusEnum
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState

import org.koin.compose.koinInject

import strings.AppStrings

/**
 * Holds the task as first given; a copy with the same key from TaskState is shown in its place
 * while one exists.
 */
class TaskResultScreen(val task: Task) : AppScreenRoute {
    @Composable
    override fun Content() {
        val navController = LocalAppNavigator.currentOrThrow
        val taskState: TaskState = koinInject<TaskState>()
        val deletionRequested = remember { mutableStateOf(false) }
        // Read here so that every keyed remember, effect and producer below restarts when the task
        // list revision changes.
        val revision = taskState.revision

        // Re-runs whenever a deletion is requested or the task list revision changes, so the
        // screen can react once the requested deletion has taken effect.
        LaunchedEffect(deletionRequested.value, revision) {
            // Runs once at start with the flag false, again when the delete button sets it, and
            // after every later revision change.
            navigateBackIfTaskDeleted(taskState, this@TaskResultScreen, navController, deletionRequested)
        }

        // Looks the task up by key only when the revision changes; if it has been removed, the
        // result is null and displayTask falls back to the constructor's task.
        val currentTask = remember(revision) {
            taskState.tasks.find { it.key == task.key }
        }
        val displayTask = currentTask ?: task

        // Only the producer is restarted on key or revision changes; the state holding the list is
        // not, so a reload keeps showing the previous list instead of going back to null.
        val resultList by produceState<List<Pair<String, String>>?>(initialValue = null, displayTask.key, revision) {
            displayResultsSnapshot(taskState, displayTask)
        }

        // The first pair is bound to the text field and regex toggle; the second pair is what
        // filtering actually uses.
        var searchInput by remember { mutableStateOf("") }
        var useRegexInput by remember { mutableStateOf(false) }
        var searchText by remember { mutableStateOf("") }
        var useRegex by remember { mutableStateOf(false) }
        // Kept as a State object as well, so retainSelectedMessageTypes can update the selection
        // from inside the effect.
        val selectedMessageTypesState = remember { mutableStateOf(setOf<String>()) }
        var selectedMessageTypes by selectedMessageTypesState

        val resultEntries = remember(resultList) {
            buildTaskResultListItems(resultList.orEmpty())
        }

        // Counts how many entries carry each message; the distinct messages are the types
        // offered for selection.
        val messageTypeCounts = remember(resultEntries) {
            resultEntries.groupingBy { it.message }.eachCount()
        }

        val availableMessageTypes = remember(messageTypeCounts) {
            messageTypeCounts.keys.toList()
        }
        // Keyed on the set of distinct messages, so it runs again only when that set changes, not
        // on every recount.
        LaunchedEffect(messageTypeCounts.keys) {
            retainSelectedMessageTypes(messageTypeCounts, selectedMessageTypesState)
        }

        // A pattern that fails to compile becomes null instead of throwing; empty input or regex
        // off also gives null, which is why regexError checks those conditions separately.
        val compiledInputRegex = remember(searchInput, useRegexInput) {
            if (useRegexInput && searchInput.isNotEmpty()) {
                runCatching {
                    Regex(searchInput, RegexOption.IGNORE_CASE)
                }.getOrNull()
            } else {
                null
            }
        }
        // For example, "[a" with regex on fails to compile, so the error text is shown and
        // applySearch refuses to apply it.
        val regexError = if (useRegexInput && searchInput.isNotEmpty() && compiledInputRegex == null) {
            AppStrings.ui_regular_expression_error
        } else {
            ""
        }

        // Applied text only ever comes from input that compiled or from a reset, so with regex on
        // this compile succeeds.
        val compiledFilterRegex = remember(searchText, useRegex) {
            if (useRegex && searchText.isNotEmpty()) {
                runCatching {
                    Regex(searchText, RegexOption.IGNORE_CASE)
                }.getOrNull()
            } else {
                null
            }
        }

        val filteredResults = remember(resultEntries, searchText, useRegex, compiledFilterRegex, selectedMessageTypes) {
            filterTaskResultListItems(resultEntries, searchText, useRegex, compiledFilterRegex, selectedMessageTypes)
        }

        fun applySearch() {
            // Leaves the previously applied search in place while the typed pattern is invalid.
            if (regexError.isNotEmpty()) return
            searchText = searchInput
            useRegex = useRegexInput
        }

        // Clears both the typed input and the applied filter, plus the message-type selection.
        fun resetFilters() {
            searchInput = ""
            useRegexInput = false
            searchText = ""
            useRegex = false
            selectedMessageTypes = setOf()
        }

        // Includes typed but unapplied input, so a reset is offered even before any search is
        // applied.
        val hasPendingOrActiveFilters = searchInput.isNotEmpty() || useRegexInput || searchText.isNotEmpty() || useRegex || selectedMessageTypes.isNotEmpty()
        // True only until the first result list arrives, because later reloads keep the old list.
        val isLoading = resultList == null

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.ui_task_result) },
                    navigationIcon = {
                        IconButton(onClick = { navController.pop() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.ui_back)
                        }
                    }
                )
            },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    text = { Text(text = if (displayTask.status == StatusEnum.LOADING || displayTask.status == StatusEnum.PAUSE) AppStrings.ui_cancel_task else AppStrings.ui_delete_task) },
                    icon = { Icon(Icons.Filled.Delete, contentDescription = null) },
                    onClick = {
                        deletionRequested.value = true
                        taskState.requestDeleteTasks(listOf(displayTask.key))
                    },
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        ) { scaffoldPadding ->
            TaskResultPage(
                task = displayTask,
                totalResults = resultEntries,
                filteredResults = filteredResults,
                availableMessageTypes = availableMessageTypes,
                messageTypeCounts = messageTypeCounts,
                selectedMessageTypes = selectedMessageTypes,
                searchInput = searchInput,
                onSearchInputChange = { searchInput = it },
                useRegexInput = useRegexInput,
                onUseRegexInputChange = { useRegexInput = it },
                regexError = regexError,
                appliedSearchText = searchText,
                appliedUseRegex = useRegex,
                isLoading = isLoading,
                hasPendingOrActiveFilters = hasPendingOrActiveFilters,
                onSearch = { applySearch() },
                onReset = { resetFilters() },
                onToggleMessageType = { type ->
                    selectedMessageTypes = if (selectedMessageTypes.contains(type)) {
                        // Toggles one type: with {A} selected, toggling A gives {} and toggling B
                        // gives {A, B}.
                        selectedMessageTypes - type
                    } else {
                        selectedMessageTypes + type
                    }
                },
                onClearMessageTypes = { selectedMessageTypes = setOf() },
                modifier = Modifier
                    .padding(scaffoldPadding)
                    .fillMaxSize()
            )
        }
    }
}
