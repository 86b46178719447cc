/*
 * Renders SearchDialog in the Compose preview with fixed sample text and string resources.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import strings.AppStrings

@Preview
@Composable
private fun SearchDialogPreview() {
    // Every callback is empty, so typing, searching or dismissing in the preview has no effect.
    SearchDialog(
        title = AppStrings.ui_search,
        searchText = "report",
        onValueChange = { _ -> },
        onSearch = {},
        onDismiss = {},
        label = AppStrings.ui_keywords,
        hint = AppStrings.ui_enter_file_name,
    )
}
