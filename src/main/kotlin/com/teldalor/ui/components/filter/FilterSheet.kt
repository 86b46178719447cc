/*
 * Provides the building blocks of a filter sheet. A frame holds the title with its count, a
 * single-line search field, the caller's sections, and Reset and Apply buttons. Sections are
 * titled cards and options are filter chips. Every callback comes from the caller, so these
 * composables hold no state; what is typed and what is selected live outside them.
 */
package com.teldalor.ui.components.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import strings.AppStrings

/**
 * A filter sheet's body: the search field, the sections of [content], and Reset / Apply; the
 * title counts the [activeCount] filters in effect.
 */
@Composable
fun FilterSheetFrame(
    activeCount: Int,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    searchPlaceholder: String,
    onReset: () -> Unit,
    onApply: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding and the 12 dp spacing apply between the title, the search field, each child the
    // content emits and the button row.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The count is formatted as text into the title string. Example: activeCount 3 fills the
        // argument with "3".
        Text(AppStrings.ui_search_filter_rooms_current_arg0_conditions.format(activeCount.toString()), style = MaterialTheme.typography.titleMedium)
        // The field is controlled: it shows searchQuery and only forwards edits, so the caller
        // must feed the new text back for it to change.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            placeholder = { Text(searchPlaceholder) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("filter-sheet:query"),
        )
        // Runs in this Column's scope, so the caller's sections stack between the search field and
        // the buttons.
        content()
        // Both buttons take weight 1f, so they split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = onReset, modifier = Modifier.weight(1f)) { Text(AppStrings.ui_reset) }
            // Apply, like the search field, carries a test tag that UI tests can use to find it.
            Button(onClick = onApply, modifier = Modifier.weight(1f).testTag("filter-sheet:apply")) { Text(AppStrings.ui_confirm) }
        }
    }
}

/** One titled section of a filter sheet. */
@Composable
fun FilterSectionCard(
    title: String,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header row and the body column sit directly in the card's ColumnScope, so they stack
    // vertically.
    Card(modifier = Modifier.fillMaxWidth()) {
        // No bottom padding here because the body column below adds its own 12 dp.
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null description leaves the icon as decoration; the title text next to it carries
            // the meaning.
            Icon(icon, contentDescription = null)
            Text(title, style = MaterialTheme.typography.titleSmall)
        }
        Column(modifier = Modifier.padding(12.dp), content = content)
    }
}

/**
 * A chip whose selected look comes only from the caller; clicking it does not toggle anything by
 * itself.
 */
@Composable
fun FilterOptionChip(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}
