/*
 * Compose building blocks for the per-protocol network forms. Two small helpers turn stored data
 * into form data: header maps become rows, and a chosen auth type decides which secret is kept. A
 * hint line and a chip chooser are shared by the forms. Three LazyGridScope builders, for FTP,
 * SFTP and WebDAV, each start with NetworkStandardForm and then add their protocol's items. None
 * of them holds state. Every value comes in as a parameter and every edit goes out through a
 * callback, so the caller must feed changed values back for them to show.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.network.FtpPathEncoding
import com.teldalor.data.main.network.SftpAuthType
import com.teldalor.data.main.network.WebDavAuthType
import com.teldalor.ui.components.fields.PasswordOutlinedTextField
import strings.AppStrings

/**
 * One custom header row of a WebDAV form.
 */
data class WebDavHeaderEntry(val name: String, val value: String)

/** The stored headers as form rows, in their order. */
fun Map<String, String>.toWebDavHeaderEntries(): List<WebDavHeaderEntry> = map { (name, value) -> WebDavHeaderEntry(name, value) }

/** The private key to store: only with key sign-in. */
fun selectedPrivateKey(authType: SftpAuthType, privateKey: String): String? =
    privateKey.takeIf { authType == SftpAuthType.PRIVATE_KEY && it.isNotBlank() }

/** The password to store: only with password sign-in. */
fun selectedPassword(authType: SftpAuthType, password: String): String =
    if (authType == SftpAuthType.PASSWORD) password else ""

/**
 * A line of help text under a form's fields.
 */
@Composable
fun FormHint(text: String) {
    // Small body text in the theme's onSurfaceVariant colour, so a hint reads as secondary to the
    // fields above it.
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A row of chips to pick one of [options]. */
@Composable
internal fun <T> FormChoice(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // One chip per option, in list order. A chip is selected when its option equals selected
        // by ==, so if selected is not among the options no chip is highlighted. Clicking a chip,
        // including the selected one, calls onSelect with that option.
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

/**
 * The FTP form: the standard fields, then passive mode, FTPS and the servers' path encoding.
 */
fun LazyGridScope.NetworkFtpForm(
    name: String,
    onNameChange: (String) -> Unit,
    host: String,
    onHostChange: (String) -> Unit,
    hostError: Boolean,
    hostErrorMessage: String,
    resolvedBaseUrl: String,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    passiveMode: Boolean,
    onPassiveModeChange: (Boolean) -> Unit,
    ftpsEnabled: Boolean,
    onFtpsEnabledChange: (Boolean) -> Unit,
    pathEncoding: FtpPathEncoding,
    onPathEncodingChange: (FtpPathEncoding) -> Unit,
) {
    // The standard form supplies name, host with its error and resolved URL, user name and
    // password, labelled with protocol "FTP".
    NetworkStandardForm(
        name = name, onNameChange = onNameChange, host = host, onHostChange = onHostChange, hostError = hostError,
        username = username, onUsernameChange = onUsernameChange, password = password, onPasswordChange = onPasswordChange,
        resolvedBaseUrl = resolvedBaseUrl, hostErrorMessage = hostErrorMessage, protocol = "FTP",
    )
    // Passive mode and FTPS each take a single grid cell rather than a full row.
    item { NetworkFormSwitch(AppStrings.ui_network_ftp_passive_mode, passiveMode, onPassiveModeChange) }
    item { NetworkFormSwitch(AppStrings.ui_network_ftps, ftpsEnabled, onFtpsEnabledChange) }
    item(span = { GridItemSpan(maxLineSpan) }) {
        // Offers every FtpPathEncoding entry in declaration order, each labelled by its charset
        // value.
        FormChoice(FtpPathEncoding.entries, pathEncoding, { it.charset }, onPathEncodingChange)
    }
}

/**
 * The SFTP form: the standard fields with password or private key sign-in, and the trusted host
 * keys.
 */
fun LazyGridScope.NetworkSftpForm(
    name: String,
    onNameChange: (String) -> Unit,
    host: String,
    onHostChange: (String) -> Unit,
    hostError: Boolean,
    hostErrorMessage: String,
    resolvedBaseUrl: String,
    authType: SftpAuthType,
    onAuthTypeChange: (SftpAuthType) -> Unit,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    privateKey: String,
    onPrivateKeyChange: (String) -> Unit,
    knownHosts: String,
    onKnownHostsChange: (String) -> Unit,
) {
    // Same standard fields as FTP, with protocol "SFTP". The password field stays visible whatever
    // sign-in is chosen; selectedPassword returns an empty string unless the type is PASSWORD.
    NetworkStandardForm(
        name = name, onNameChange = onNameChange, host = host, onHostChange = onHostChange, hostError = hostError,
        username = username, onUsernameChange = onUsernameChange, password = password, onPasswordChange = onPasswordChange,
        resolvedBaseUrl = resolvedBaseUrl, hostErrorMessage = hostErrorMessage, protocol = "SFTP",
    )
    item(span = { GridItemSpan(maxLineSpan) }) {
        // PASSWORD gets the password label; every other SftpAuthType entry gets the private key
        // label.
        FormChoice(SftpAuthType.entries, authType, {
            if (it == SftpAuthType.PASSWORD) AppStrings.common_password else AppStrings.ui_network_private_key
        }, onAuthTypeChange)
    }
    // The key field exists only with key sign-in. Switching away hides it but leaves privateKey
    // untouched, and selectedPrivateKey returns null for any other type or a blank key.
    if (authType == SftpAuthType.PRIVATE_KEY) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            OutlinedTextField(
                value = privateKey, onValueChange = onPrivateKeyChange, label = { Text(AppStrings.ui_network_private_key) },
                minLines = 3, modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // Known hosts are shown for both sign-in types as a full-width field of at least two lines.
    item(span = { GridItemSpan(maxLineSpan) }) {
        OutlinedTextField(
            value = knownHosts, onValueChange = onKnownHostsChange, label = { Text(AppStrings.ui_network_known_hosts) },
            minLines = 2, modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The WebDAV form: base URL, user name and password or a token sent in a header, and custom
 * headers added and removed by row.
 */
fun LazyGridScope.NetworkWebDavForm(
    name: String,
    onNameChange: (String) -> Unit,
    host: String,
    onHostChange: (String) -> Unit,
    hostError: Boolean,
    hostErrorMessage: String,
    resolvedBaseUrl: String,
    authType: WebDavAuthType,
    onAuthTypeChange: (WebDavAuthType) -> Unit,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    token: String,
    onTokenChange: (String) -> Unit,
    tokenHeaderName: String,
    onTokenHeaderNameChange: (String) -> Unit,
    tokenPrefix: String,
    onTokenPrefixChange: (String) -> Unit,
    headers: List<WebDavHeaderEntry>,
    onHeaderNameChange: (Int, String) -> Unit,
    onHeaderValueChange: (Int, String) -> Unit,
    onAddHeader: () -> Unit,
    onRemoveHeader: (Int) -> Unit,
) {
    // Protocol is passed as "WebDav", the same spelling contentEncryptionProtocols uses.
    NetworkStandardForm(
        name = name, onNameChange = onNameChange, host = host, onHostChange = onHostChange, hostError = hostError,
        username = username, onUsernameChange = onUsernameChange, password = password, onPasswordChange = onPasswordChange,
        resolvedBaseUrl = resolvedBaseUrl, hostErrorMessage = hostErrorMessage, protocol = "WebDav",
    )
    item(span = { GridItemSpan(maxLineSpan) }) {
        // BASIC gets the basic-auth label; every other WebDavAuthType entry is labelled as a
        // token.
        FormChoice(WebDavAuthType.entries, authType, {
            if (it == WebDavAuthType.BASIC) AppStrings.ui_network_webdav_basic_auth else AppStrings.ui_network_webdav_token
        }, onAuthTypeChange)
    }
    // Token, header name and prefix appear only in token mode, each in a single cell. Leaving
    // token mode hides them without clearing their values.
    if (authType == WebDavAuthType.TOKEN) {
        item {
            PasswordOutlinedTextField(
                value = token, onValueChange = onTokenChange, label = { Text(AppStrings.ui_network_webdav_token) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            OutlinedTextField(
                value = tokenHeaderName, onValueChange = onTokenHeaderNameChange, singleLine = true,
                label = { Text(AppStrings.ui_network_webdav_token_header_name) }, modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            OutlinedTextField(
                value = tokenPrefix, onValueChange = onTokenPrefixChange, singleLine = true,
                label = { Text(AppStrings.ui_network_webdav_token_prefix) }, modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // Rows are grid items without keys and are addressed by list index. Every callback carries
    // that index, so the caller must edit the same position. After onRemoveHeader(1) on three
    // rows, the old third row becomes index 1 on the next composition.
    headers.forEachIndexed { index, header ->
        item(span = { GridItemSpan(maxLineSpan) }) {
            // Name and value split the row equally through weight(1f), leaving the delete button
            // its natural width.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = header.name, onValueChange = { onHeaderNameChange(index, it) }, singleLine = true,
                    label = { Text(AppStrings.ui_network_webdav_header_name) }, modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = header.value, onValueChange = { onHeaderValueChange(index, it) }, singleLine = true,
                    label = { Text(AppStrings.ui_network_webdav_header_value) }, modifier = Modifier.weight(1f),
                )
                // The delete icon carries a content description because the button has no text.
                // The add icon below passes null because its button shows a label.
                IconButton(onClick = { onRemoveHeader(index) }) { Icon(Icons.Default.Delete, AppStrings.ui_remove) }
            }
        }
    }
    // The add button always comes after every header row and spans the full row, so it shows even
    // when there are no headers.
    item(span = { GridItemSpan(maxLineSpan) }) {
        TextButton(onClick = onAddHeader) {
            Icon(Icons.Default.Add, null)
            Text(AppStrings.ui_network_webdav_add_header)
        }
    }
}
