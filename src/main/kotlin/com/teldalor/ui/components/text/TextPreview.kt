/*
 * Previews HighlightedText in plain, non-regex mode, using an AppStrings sentence and an
 * AppStrings search keyword.
 */
package com.teldalor.ui.components.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import strings.AppStrings

@Preview
@Composable
private fun HighlightedTextPreview() {
  HighlightedText(
      text = AppStrings.ui_file_manager_supports_quick_search,
      keyword = AppStrings.ui_search,
  )
}
