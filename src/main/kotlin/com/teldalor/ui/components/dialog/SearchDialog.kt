/*
 * Wraps a Material AlertDialog around one single-line search field. The caller owns the text: the
 * field shows searchText and only reports edits through onValueChange. Typing therefore appears
 * only if the caller feeds the new text back. The placeholder is shown only when hint is not
 * empty. The test tags let UI tests find the field and the confirm button.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import strings.AppStrings

/**
 * A dialog for typing a search: [searchText] is the draft, [onValueChange] edits it, [onSearch]
 * applies it. The dismiss button ([dismissLabel]) runs [onDismissRequest]; closing the dialog
 * otherwise runs [onDismiss].
 */
@Composable
fun SearchDialog(
    title: String,
    searchText: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
    onDismiss: () -> Unit,
    hint: String = "",
    label: String = AppStrings.ui_keywords,
    confirmLabel: String = AppStrings.ui_search,
    dismissLabel: String = AppStrings.ui_cancel,
    onDismissRequest: () -> Unit = onDismiss,
) {
    // Tapping outside or pressing back calls onDismiss, while the cancel button calls
    // onDismissRequest. The two are the same function unless a caller passes a separate
    // onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = searchText,
                onValueChange = onValueChange,
                label = { Text(label) },
                placeholder = if (hint.isNotEmpty()) ({ Text(hint) }) else null,
                singleLine = true,
                modifier = Modifier.testTag("search-dialog:input"),
            )
        },
        confirmButton = {
            TextButton(onClick = onSearch, modifier = Modifier.testTag("search-dialog:confirm")) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text(dismissLabel) } },
    )
}
