/*
 * Shows SearchDialog at design time with fixed text and empty callbacks, so nothing in the preview
 * reacts to input.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import strings.AppStrings

@Preview
@Composable
private fun SearchDialogPreview() {
    // The sample query is passed as message, and because onValueChange discards edits it stays
    // fixed.
    val searchText = "report"
    SearchDialog(
        title = AppStrings.ui_search,
        message = searchText,
        onValueChange = { _ -> },
        onDismiss = {},
        onConfirm = {},
        searchPlaceholder = AppStrings.ui_keywords,
        filePlaceholder = AppStrings.ui_enter_file_name
    )
}
