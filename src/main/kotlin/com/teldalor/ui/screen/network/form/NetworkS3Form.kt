/*
 * Adds the grid items of an S3-compatible storage form to a LazyGridScope: full-width section
 * headers (connection, credentials, object storage), the fields under each, and a full-width
 * path-style switch at the end. All state comes from the caller: each field shows a value passed
 * in and reports edits through its callback. Error flags and the resolved endpoint are also passed
 * in, so validation happens outside this function. Items appear in the order they are declared, so
 * moving a call reorders the form.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier

import com.teldalor.ui.components.fields.PasswordOutlinedTextField

import strings.AppStrings

/**
 * Grid cell content for the S3-compatible object-storage network form.
 */
fun LazyGridScope.NetworkS3Form(
    name: String,
    onNameChange: (String) -> Unit,
    endpoint: String,
    onEndpointChange: (String) -> Unit,
    endpointError: Boolean,
    endpointErrorMessage: String,
    resolvedEndpoint: String,
    accessKeyId: String,
    onAccessKeyIdChange: (String) -> Unit,
    accessKeyIdError: Boolean,
    secretAccessKey: String,
    onSecretAccessKeyChange: (String) -> Unit,
    secretAccessKeyError: Boolean,
    sessionToken: String,
    onSessionTokenChange: (String) -> Unit,
    bucket: String,
    onBucketChange: (String) -> Unit,
    bucketError: Boolean,
    region: String,
    onRegionChange: (String) -> Unit,
    regionError: Boolean,
    forcePathStyle: Boolean,
    onForcePathStyleChange: (Boolean) -> Unit,
) {
    // Spanning maxLineSpan makes the header take a whole grid row, whatever the column count;
    // items without a span take one cell each.
    item(
        span = { GridItemSpan(maxLineSpan) }
    ) {
        Text(AppStrings.ui_connection)
    }

    item {
        // The fallback name is built from the fixed "S3" label and the current endpoint, so it
        // follows the endpoint as that is edited.
        NetworkNameField(
            name = name,
            onNameChange = onNameChange,
            defaultName = defaultNetworkName("S3", endpoint),
        )
    }
    item {
        OutlinedTextField(
            value = endpoint,
            onValueChange = onEndpointChange,
            label = { Text(AppStrings.ui_endpoint) },
            placeholder = { Text(AppStrings.ui_endpoint_placeholder) },
            singleLine = true,
            isError = endpointError,
            supportingText = {
                when {
                    // The when takes the first matching branch, so an error message replaces the
                    // preview. A blank endpoint with no error, such as "  ", shows no supporting
                    // text at all.
                    endpointError -> Text(endpointErrorMessage, color = MaterialTheme.colorScheme.error)
                    // resolvedEndpoint is supplied by the caller and only inserted into the
                    // string's argument here; nothing is resolved in this function.
                    endpoint.isNotBlank() -> Text(AppStrings.ui_will_use_arg0.format(resolvedEndpoint))
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    item(
        span = { GridItemSpan(maxLineSpan) }
    ) {
        Text(AppStrings.network_credentials_title)
    }

    // The access key ID field and the bucket field below only turn red on error; neither shows a
    // message explaining why.
    item {
        OutlinedTextField(
            value = accessKeyId,
            onValueChange = onAccessKeyIdChange,
            label = { Text(AppStrings.network_s3_access_key_id_label) },
            singleLine = true,
            isError = accessKeyIdError,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    item {
        PasswordOutlinedTextField(
            value = secretAccessKey,
            onValueChange = onSecretAccessKeyChange,
            isError = secretAccessKeyError,
            label = { Text(AppStrings.network_s3_secret_access_key_label) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            supportingText = if (secretAccessKeyError) {
                { Text(AppStrings.network_password_cannot_be_empty) }
            } else {
                // Passing null instead of an empty lambda leaves the field without a
                // supporting-text slot when there is no error.
                null
            },
        )
    }
    item {
        // The session token has no error flag, so it is never marked invalid and may be left
        // blank.
        PasswordOutlinedTextField(
            value = sessionToken,
            onValueChange = onSessionTokenChange,
            label = { Text(AppStrings.network_s3_session_token_label) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    }

    item(
        span = { GridItemSpan(maxLineSpan) }
    ) {
        Text(AppStrings.network_s3_object_storage_title)
    }
    item {
        OutlinedTextField(
            value = bucket,
            onValueChange = onBucketChange,
            label = { Text(AppStrings.network_s3_bucket_label) },
            singleLine = true,
            isError = bucketError,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    item {
        OutlinedTextField(
            value = region,
            onValueChange = onRegionChange,
            label = { Text(AppStrings.network_s3_region_label) },
            singleLine = true,
            isError = regionError,
            supportingText = {
                if (regionError) {
                    // Unlike the endpoint field, the region error text is fixed rather than
                    // supplied by the caller.
                    Text(AppStrings.ui_region_cannot_empty, color = MaterialTheme.colorScheme.error)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    item(
        span = { GridItemSpan(maxLineSpan) }
    ) {
        // The switch spans the full row, so it sits below the two-field layout rather than in a
        // single cell.
        NetworkFormSwitch(
            label = AppStrings.network_force_path_style_label,
            checked = forcePathStyle,
            onCheckedChange = onForcePathStyleChange,
        )
    }
}
