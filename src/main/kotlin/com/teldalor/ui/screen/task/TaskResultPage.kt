package com.teldalor.ui.screen.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.teldalor.ui.state.main.Task
import strings.AppStrings

/**
 * The body of the task result screen: the search box (text or regex, applied on Search), the
 * message-type chips with their counts, and the filtered per-file results.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TaskResultPage(
    task: Task,
    totalResults: List<TaskResultListItem>,
    filteredResults: List<TaskResultListItem>,
    availableMessageTypes: List<String>,
    messageTypeCounts: Map<String, Int>,
    selectedMessageTypes: Set<String>,
    searchInput: String,
    onSearchInputChange: (String) -> Unit,
    useRegexInput: Boolean,
    onUseRegexInputChange: (Boolean) -> Unit,
    regexError: String,
    appliedSearchText: String,
    appliedUseRegex: Boolean,
    isLoading: Boolean,
    hasPendingOrActiveFilters: Boolean,
    onSearch: () -> Unit,
    onReset: () -> Unit,
    onToggleMessageType: (String) -> Unit,
    onClearMessageTypes: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            task.ToIcon()
            task.ToTitle(MaterialTheme.typography.titleMedium)
        }
        OutlinedTextField(
            value = searchInput,
            onValueChange = onSearchInputChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = searchPathLabel,
            isError = regexError.isNotEmpty(),
            supportingText = if (regexError.isNotEmpty()) {
                { Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { errorOutlineIcon(); Text(regexError) } }
            } else null,
            trailingIcon = {
                Row {
                    if (searchInput.isNotEmpty()) IconButton(onClick = { onSearchInputChange("") }, content = clearIcon)
                    IconButton(onClick = onSearch, content = searchIcon)
                }
            },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = useRegexInput,
                onClick = { onUseRegexInputChange(!useRegexInput) },
                label = regexModeLabel,
                leadingIcon = codeIcon,
            )
            FilterChip(
                selected = selectedMessageTypes.isEmpty(),
                onClick = onClearMessageTypes,
                label = { Text(AppStrings.ui_all_arg0.format(totalResults.size.toString())) },
            )
            availableMessageTypes.forEach { type ->
                FilterChip(
                    selected = type in selectedMessageTypes,
                    onClick = { onToggleMessageType(type) },
                    label = {
                        Text(
                            "$type (${messageTypeCounts[type] ?: 0})",
                            maxLines = 1,
                            modifier = Modifier.heightIn(max = TaskResultPageTokens.chipTextMaxHeight),
                        )
                    },
                )
            }
            if (hasPendingOrActiveFilters) TextButton(onClick = onReset, content = resetButtonText)
        }
        Box(Modifier.fillMaxSize()) {
            when {
                isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                filteredResults.isEmpty() -> Text(AppStrings.ui_empty, Modifier.align(Alignment.Center))
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 96.dp),
                ) {
                    items(filteredResults, key = { it.id }) { item ->
                        TaskResultItem(item, appliedSearchText, appliedUseRegex, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

private object TaskResultPageTokens {
    val chipTextMaxHeight = 40.dp
}

/**
 * One per-file result: its path, with the applied search marked, and its message.
 */
@Composable
fun TaskResultItem(item: TaskResultListItem, query: String, useRegex: Boolean, modifier: Modifier = Modifier) {
    Card(modifier) {
        SelectionContainer {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(highlight(item.path, query, useRegex, MaterialTheme.colorScheme.primary), style = MaterialTheme.typography.bodyMedium)
                Text(item.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

private fun highlight(text: String, query: String, useRegex: Boolean, color: Color): AnnotatedString {
    if (query.isEmpty()) return AnnotatedString(text)
    val regex = if (useRegex) runCatching { Regex(query, RegexOption.IGNORE_CASE) }.getOrNull()
    else Regex(Regex.escape(query), RegexOption.IGNORE_CASE)
    regex ?: return AnnotatedString(text)
    return buildAnnotatedString {
        var last = 0
        regex.findAll(text).filter { it.value.isNotEmpty() }.forEach { match ->
            append(text.substring(last, match.range.first))
            withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) { append(match.value) }
            last = match.range.last + 1
        }
        append(text.substring(last))
    }
}
