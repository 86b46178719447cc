/*
 * Adds the rows of an SMB connection form to a lazy grid. NetworkStandardForm supplies the shared
 * name, host, username and password fields. After those come a hint that spans the full row, a
 * share-name field and an optional domain field. Every value is hoisted: each field shows the
 * string it is given and reports edits through its callback, so the caller owns the state and
 * decides the error flags.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import strings.AppStrings

/**
 * resolvedBaseUrl is passed down to the standard form; resolvedShareName only shows up as a
 * fallback message under a blank share field.
 */
internal fun LazyGridScope.NetworkSmbForm(
    name: String,
    onNameChange: (String) -> Unit,
    host: String,
    onHostChange: (String) -> Unit,
    hostError: Boolean,
    hostErrorMessage: String = AppStrings.ui_link_address_cannot_empty,
    resolvedBaseUrl: String = "",
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    shareName: String,
    onShareNameChange: (String) -> Unit,
    shareNameError: Boolean,
    shareNameErrorMessage: String = AppStrings.ui_share_name_cannot_empty,
    resolvedShareName: String = "",
    domain: String,
    onDomainChange: (String) -> Unit
) {
    // Passes the common fields and their host error through unchanged, labelled with the protocol
    // name SMB.
    NetworkStandardForm(
        name = name,
        onNameChange = onNameChange,
        host = host,
        onHostChange = onHostChange,
        hostError = hostError,
        username = username,
        onUsernameChange = onUsernameChange,
        password = password,
        onPasswordChange = onPasswordChange,
        resolvedBaseUrl = resolvedBaseUrl,
        hostErrorMessage = hostErrorMessage,
        protocol = "SMB"
    )
    // Spanning maxLineSpan makes the hint take a whole row, whatever the grid's column count.
    item(span = { GridItemSpan(maxLineSpan) }) {
        FormHint(AppStrings.ui_network_smb_share_hint)
    }
    item {
        OutlinedTextField(
            value = shareName,
            onValueChange = onShareNameChange,
            label = { Text(AppStrings.ui_share_name) },
            isError = shareNameError,
            supportingText = {
                when {
                    // The branches are checked in order. An error always wins. A blank field with
                    // a resolved name says which share will be used; for example, a blank field
                    // with "media" resolved shows the will-use text filled with "media". A blank
                    // field with nothing resolved explains that the name may come from the link
                    // address. A filled field shows no supporting text.
                    shareNameError -> Text(shareNameErrorMessage, color = MaterialTheme.colorScheme.error)
                    shareName.isBlank() && resolvedShareName.isNotBlank() -> Text(AppStrings.ui_will_use_arg0.format(resolvedShareName))
                    shareName.isBlank() -> Text(AppStrings.ui_if_link_address_contains_share_name_it_can_left)
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
    // Domain has no validation or supporting text, so it may stay empty.
    item {
        OutlinedTextField(
            value = domain,
            onValueChange = onDomainChange,
            label = { Text(AppStrings.ui_domain_optional) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
