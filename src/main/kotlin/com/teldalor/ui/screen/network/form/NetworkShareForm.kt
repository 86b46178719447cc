package com.teldalor.ui.screen.network.form

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier

import com.teldalor.ui.components.fields.PasswordOutlinedTextField
import com.teldalor.utils.ShareNetworkLink

import strings.AppStrings

/**
 * Shared form fragment for adding a network share. Renders the Connection header, the Name
 * and Address fields, the Credentials header and the password field as [LazyGridScope] items
 * that the caller places inside its own `LazyVerticalGrid`; the headers span the full line.
 * When [showNameHint] is set, the name is blank and a parsed link is given, the name field
 * shows a host-derived hint. The address field shows [addressErrorMessage] on error, otherwise
 * the [resolvedBaseUrl] that will be used.
 */
fun LazyGridScope.NetworkShareForm(
    name: String,
    onNameChange: (String) -> Unit,
    nameError: Boolean,
    showNameHint: Boolean,
    address: String,
    onAddressChange: (String) -> Unit,
    addressError: Boolean,
    addressErrorMessage: String,
    resolvedBaseUrl: String,
    password: String,
    onPasswordChange: (String) -> Unit,
    passwordLabel: String,
    parsedShare: ShareNetworkLink?
) {
    // Headers span maxLineSpan so they sit alone on a row however many columns the caller's grid
    // has; the field items take one cell each.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Text(
            AppStrings.ui_connection,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary
        )
    }
    // Hint shows only while all three hold: showNameHint set, name blank (whitespace counts as
    // blank) and a parsed link present. A null parsedShare always suppresses it, so hostLabel is
    // never read without a link.
    item {
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            label = { Text(AppStrings.ui_name_2) },
            supportingText = if (showNameHint && name.isBlank() && parsedShare != null) {
                { Text(AppStrings.ui_leave_blank_use_arg0.format(parsedShare.hostLabel)) }
            } else null,
            isError = nameError,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
    }
    // The supporting slot is never empty: an error replaces the resolved-URL preview rather than
    // adding to it, so the user sees one line either way.
    item {
        OutlinedTextField(
            value = address,
            onValueChange = onAddressChange,
            label = { Text(AppStrings.ui_address_2) },
            isError = addressError,
            supportingText = {
                if (addressError) {
                    // The error colour is set explicitly on this text; the preview in the else
                    // branch keeps the default supporting-text colour.
                    Text(addressErrorMessage, color = MaterialTheme.colorScheme.error)
                } else {
                    Text(AppStrings.ui_will_use_arg0.format(resolvedBaseUrl))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
    }
    item(span = { GridItemSpan(maxLineSpan) }) {
        Text(
            AppStrings.ui_credentials,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary
        )
    }
    // Hint appears only when the field is blank and the parsed link carries a non-blank password;
    // typing anything hides it, and a null parsedShare never shows it.
    item {
        PasswordOutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text(passwordLabel) },
            supportingText = if (password.isBlank() && parsedShare?.password?.isNotBlank() == true) {
                { Text(AppStrings.ui_share_link_included_app_will_use_it) }
            } else null,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
    }
}
