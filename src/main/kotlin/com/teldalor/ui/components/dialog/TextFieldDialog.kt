/*
 * Holds the typed text and a touched flag in remembered state and runs the caller's check again on
 * every recomposition. The error text stays hidden until the first edit, but the confirm button is
 * disabled from the start whenever the check fails. Every exit goes through the single
 * onDismissRequest callback: confirm passes the trimmed text, and cancel or dismissal passes an
 * empty text.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import strings.AppStrings

/**
 * A dialog asking for one line of text. [valueCheckOrNull] gives the error to show for the text,
 * or null; confirming is possible only without one. [onDismissRequest] gets the confirmed text, or
 * an empty text when the dialog was cancelled.
 */
@Composable
fun TextFieldDialog(
    title: String,
    label: String,
    initialValue: String = "",
    valueCheckOrNull: (String) -> String? = { null },
    onDismissRequest: (String) -> Unit,
) {
    // The initial value is read only on the first composition. A later change to initialValue does
    // not reset the field.
    var text by remember { mutableStateOf(initialValue) }
    // The flag stays false until the user types, so an invalid initial value disables confirm
    // without showing an error yet.
    var touched by remember { mutableStateOf(false) }
    // The check runs on the untrimmed text, while confirm sends the trimmed one. For example, "  a
    // " passes a blank check and reaches the caller as "a".
    val error = valueCheckOrNull(text)
    // Tapping outside, back and cancel all report an empty text, so a caller cannot tell a cancel
    // from a confirmed empty text. The check can rule out the latter.
    AlertDialog(
        onDismissRequest = { onDismissRequest("") },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    touched = true
                },
                label = { Text(label) },
                singleLine = true,
                isError = touched && error != null,
                supportingText = if (touched && error != null) { { Text(error) } } else null,
                modifier = Modifier.testTag("text-field-dialog:input"),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onDismissRequest(text.trim()) },
                enabled = error == null,
                modifier = Modifier.testTag("text-field-dialog:confirm"),
            ) { Text(AppStrings.ui_confirm) }
        },
        dismissButton = {
            TextButton(onClick = { onDismissRequest("") }) { Text(AppStrings.ui_cancel) }
        },
    )
}
