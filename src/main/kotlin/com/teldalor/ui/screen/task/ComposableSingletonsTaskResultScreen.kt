/*
 * Holds the task results screen's fixed composable pieces (title, labels, icons and a preview
 * entry) as top-level lambda values, so each reference yields the same lambda instance instead of
 * a new one. Labels and spoken descriptions come from AppStrings. The back, delete, error and code
 * icons pass a null content description, so accessibility services treat them as decorative.
 */
package com.teldalor.ui.screen.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import strings.AppStrings

internal val taskResultsTitle: @Composable () -> Unit = {
    Text(AppStrings.ui_task_results)
}

/**
 * Has no spoken description, so a screen reader gets no label for the back action from the icon
 * itself.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
}

internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Delete, null)
}

/**
 * The RowScope receiver lets this fill a row-based content slot, such as a button's content; it
 * only shows the reset text.
 */
internal val resetButtonText: @Composable RowScope.() -> Unit = {
    Text(AppStrings.ui_reset)
}

/**
 * Fixed at 18 dp rather than the default icon size, matching the code icon below.
 */
internal val errorOutlineIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.ErrorOutline,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

internal val searchPathLabel: @Composable () -> Unit = {
    Text(AppStrings.ui_search_path)
}

/**
 * Unlike the back and delete icons, clear and search carry descriptions, so they are still
 * announced when shown without text.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = AppStrings.task_clear_action)
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = AppStrings.ui_search)
}

internal val regexModeLabel: @Composable () -> Unit = {
    Text(AppStrings.ui_search_mode_regex)
}

internal val codeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Code,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

// Sample result entry with a highlighted query, used for previewing the item layout.
internal val previewItem: @Composable () -> Unit = {
    TaskResultItem(
        TaskResultListItem(
            "preview",
            "/Photos/2026/summer.jpg",
            "The destination already contains a file with the same name.",
        ),
        "2026",
        false,
        modifier = Modifier.width(420.dp),
    )
}
