/*
 * Supplies the pieces of the application data cleanup screen: its title and back icon, a check box
 * list of categories, and a text form of the chosen categories. The list is stateless and reports
 * each category toggle and the select-all toggle to the caller, which owns the selection.
 * encodeSelectedCategories and decodeSelectedCategories let that selection be stored as text and
 * read back.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import com.teldalor.cleanup.ApplicationDataCleanupCategory
import strings.AppStrings

@Composable
internal fun ApplicationDataCleanupTitle() {
    Text(AppStrings.app_data_cleanup_title)
}

internal object ApplicationDataCleanupIcons {
    fun back(): ImageVector = Icons.AutoMirrored.Filled.ArrowBack
}

/**
 * The selection as text (category names joined by commas), so it can be saved.
 */
internal fun encodeSelectedCategories(categories: Set<ApplicationDataCleanupCategory>): String =
    categories.joinToString(",") { it.name }

/**
 * Pieces that match no category name are dropped, and duplicates collapse in the set. An empty
 * string decodes to an empty set, since its single empty piece matches nothing.
 */
internal fun String.decodeSelectedCategories(): Set<ApplicationDataCleanupCategory> =
    split(',').mapNotNull { name -> ApplicationDataCleanupCategory.entries.firstOrNull { it.name == name } }.toSet()

/**
 * A check box per category, with "select all" on top.
 */
@Composable
internal fun ApplicationDataCleanupOptions(
    selectableCategories: Set<ApplicationDataCleanupCategory>,
    selectedCategories: Set<ApplicationDataCleanupCategory>,
    onCategoryChange: (ApplicationDataCleanupCategory, Boolean) -> Unit,
    onSelectAllChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // True when every selectable category is selected; extra selected categories outside that set
    // are ignored. With no selectable categories, containsAll is true, so select all shows as
    // checked.
    val allSelected = selectedCategories.containsAll(selectableCategories)
    Column(modifier.verticalScroll(rememberScrollState())) {
        // The check box has no handler, so taps go through the row's toggleable, which calls
        // onSelectAllChange with the opposite of allSelected.
        ListItem(
            headlineContent = { Text(AppStrings.ui_select_all) },
            leadingContent = { Checkbox(checked = allSelected, onCheckedChange = null) },
            modifier = Modifier.toggleable(value = allSelected, onValueChange = onSelectAllChange),
        )
        HorizontalDivider()
        // Each row reports its category and the opposite of its current state, leaving the caller
        // to update the selection.
        selectableCategories.forEach { category ->
            val selected = category in selectedCategories
            ListItem(
                headlineContent = { Text(category.title()) },
                leadingContent = { Checkbox(checked = selected, onCheckedChange = null) },
                modifier = Modifier
                    .testTag("cleanup-${category.name}")
                    .toggleable(value = selected) { onCategoryChange(category, it) },
            )
        }
    }
}
