/*
 * Adds the rows of a network share form to a lazy grid: a name field, an address field and a
 * password field, separated by full-width 16dp spacers. The caller holds every value and gets
 * edits back through the change callbacks. parsedShare supplies the default name and decides
 * whether the password field gets supporting text.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.fields.PasswordOutlinedTextField
import com.teldalor.utils.ShareNetworkLink
import strings.AppStrings

/**
 * Each item call appends to the grid, so call order is display order. Spacers span maxLineSpan and
 * fill a whole row, while each field takes a single cell.
 */
fun LazyGridScope.NetworkShareForm(
    name: String,
    onNameChange: (String) -> Unit,
    address: String,
    onAddressChange: (String) -> Unit,
    addressError: Boolean,
    addressErrorMessage: String,
    resolvedBaseUrl: String,
    password: String,
    onPasswordChange: (String) -> Unit,
    passwordLabel: String,
    parsedShare: ShareNetworkLink?,
) {
    // Only shown when no password was typed but the parsed share link carries one
    val defaultPasswordSupportingText: (@Composable () -> Unit)? = if (password.isBlank() && !parsedShare?.password.isNullOrBlank()) {
        {}
    } else {
        // Null gives the password field no supporting text; the other branch is an empty
        // composable that emits nothing.
        null
    }

    item(span = { GridItemSpan(maxLineSpan) }) { Spacer(modifier = Modifier.height(16.dp)) }

    item {
        NetworkNameField(
            name = name,
            onNameChange = onNameChange,
            defaultName = parsedShare?.hostLabel ?: AppStrings.ui_link_sharing,
        )
    }

    item {
        OutlinedTextField(
            value = address,
            onValueChange = onAddressChange,
            modifier = Modifier.fillMaxWidth(),
            label = {},
            supportingText = {
                if (addressError) {
                    // While addressError is set, the error message replaces the resolved-URL hint.
                    Text(addressErrorMessage, color = MaterialTheme.colorScheme.error)
                } else {
                    // resolvedBaseUrl is substituted into the format string as its argument.
                    Text(AppStrings.ui_will_use_arg0.format(resolvedBaseUrl))
                }
            },
            isError = addressError,
            singleLine = true,
        )
    }

    item(span = { GridItemSpan(maxLineSpan) }) { Spacer(modifier = Modifier.height(16.dp)) }
    item {
        PasswordOutlinedTextField(
            password = password,
            onPasswordChange = onPasswordChange,
            label = { Text(passwordLabel) },
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            supportingText = defaultPasswordSupportingText
        )
    }

    item(span = { GridItemSpan(maxLineSpan) }) { Spacer(modifier = Modifier.height(16.dp)) }
}
