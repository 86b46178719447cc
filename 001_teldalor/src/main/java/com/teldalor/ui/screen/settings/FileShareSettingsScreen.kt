package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.extensions.randomString
import com.teldalor.service.http.isValidFileShareAccessKeyValue
import com.teldalor.ui.components.fields.PasswordOutlinedTextField

import strings.AppStrings

@Composable
private fun FileShareAccessKeyDialog(
    initialValue: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on initialValue, so a new initial value throws away the user's edits and starts again
    // from it.
    var value by remember(initialValue) {
        mutableStateOf(initialValue)
    }
    // Validation and the saved value both use the trimmed text, so surrounding spaces are never
    // stored. Save is enabled only when this trimmed value passes.
    val normalizedValue = value.trim()
    val isValid = isValidFileShareAccessKeyValue(normalizedValue)
    // The empty case is checked first, so blank input gets the "cannot be empty" message, not the
    // format one. An empty string means no error text.
    val validationError = when {
        normalizedValue.isEmpty() -> AppStrings.ui_access_key_cannot_be_empty
        !isValid -> AppStrings.ui_access_key_printable_ascii_limit
        else -> ""
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(AppStrings.ui_enter_access_key)
        },
        text = {
            Column {
                // Errors show only once the raw text is non-empty, so a fresh empty field isn't
                // flagged. Whitespace-only input is flagged, since it trims to empty.
                PasswordOutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    placeholder = { Text(AppStrings.ui_access_key) },
                    modifier = Modifier.fillMaxWidth(),
                    isError = value.isNotEmpty() && !isValid,
                    supportingText = if (value.isNotEmpty() && validationError.isNotEmpty()) {
                        {
                            Text(
                                text = validationError,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    } else {
                        null
                    }
                )
                // Кнопка генерации случайной строки
                Button(
                    onClick = {
                        value = GENERATED_FILE_SHARE_ACCESS_KEY_LENGTH.randomString(includeSpecialChars = false)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                ) {
                    Text(AppStrings.ui_generate)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(normalizedValue) },
                enabled = isValid
            ) {
                Text(AppStrings.ui_save)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(AppStrings.ui_cancel)
            }
        },
        modifier = modifier
    )
}

/**
 * Generated keys are 32 characters with special characters turned off.
 */
private const val GENERATED_FILE_SHARE_ACCESS_KEY_LENGTH = 32
