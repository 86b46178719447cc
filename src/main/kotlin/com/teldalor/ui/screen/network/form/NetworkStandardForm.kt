package com.teldalor.ui.screen.network.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.fields.PasswordOutlinedTextField
import com.teldalor.utils.parseNetworkAddress
import com.teldalor.utils.parseSmbAddress
import io.ktor.http.Url
import strings.AppStrings

/**
 * Derives a default connection name from the protocol and host/URL host.
 */
fun defaultNetworkName(protocol: String, host: String): String {
    // Protocols not listed here are used verbatim as their label.
    val typeLabel = when (protocol) {
        "HttpDirectory" -> AppStrings.storage_http_directory
        "GoogleDrive" -> "Google Drive"
        else -> protocol
    }
    // Skip parsing when nothing is entered, so an empty field never reaches Url() or the address
    // parsers.
    if (host.isBlank()) return typeLabel
    // Each parser either returns null or a hostLabel; a null or blank result falls back to
    // typeLabel below.
    val extracted: String? = when (protocol) {
        "SMB" -> parseSmbAddress(host)?.hostLabel
        "FTP", "SFTP", "NFS" -> parseNetworkAddress(host)?.hostLabel
        // No standard URL host here — fall back to typeLabel.
        "Dropbox", "GoogleDrive" -> null
        else -> runCatching { Url(host.trim()).host }.getOrNull()
    }
    // A blank host always yields typeLabel, and so does a failed parse, e.g. protocol "SMB" with
    // an unparseable host gives "SMB".
    return extracted?.takeIf { it.isNotBlank() } ?: typeLabel
}

/**
 * Connection name field with a placeholder hint showing the default that will apply when blank.
 */
@Composable
fun NetworkNameField(
    name: String,
    onNameChange: (String) -> Unit,
    defaultName: String,
) {
    OutlinedTextField(
        value = name,
        onValueChange = onNameChange,
        label = { Text(AppStrings.ui_connection_name) },
        placeholder = { Text(defaultName) },
        supportingText = { Text(AppStrings.ui_leave_blank_use_arg0.format(defaultName)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Labelled switch row where tapping anywhere on the row flips the value through onCheckedChange.
 */
@Composable
fun NetworkFormSwitch(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(
                    value = checked,
                    role = Role.Switch,
                    onValueChange = onCheckedChange,
                ),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // onCheckedChange is null so the Switch takes no clicks of its own; the Row's toggleable
        // is the single click target for both label and switch, announced as one Role.Switch.
        Switch(
            checked = checked,
            onCheckedChange = null,
        )
    }
}

/**
 * Shared connection name, host and credential form for simple
 * host/credential-based network protocols (SMB, SFTP, FTP, NFS).
 *
 * Uses [PasswordOutlinedTextField] for the password row. Call only inside a
 * lazy grid body.
 *
 * @param host            Current base URL or `host[:port]` input.
 * @param resolvedBaseUrl Protocol-normalized base URL (e.g. `"sftp://host:22"`).
 *   Shown in the caption below the host field; when blank, [host] is shown instead.
 * @param hostError       When `true`, renders [hostErrorMessage] in place of the caption.
 * @param hostErrorMessage Per-protocol error string for host validation.
 * @param protocol        Canonical protocol name (e.g. "SMB", "NFS") used to derive
 *   the default connection name when [name] is blank.
 */
fun LazyGridScope.NetworkStandardForm(
    name: String,
    onNameChange: (String) -> Unit,
    host: String,
    onHostChange: (String) -> Unit,
    hostError: Boolean,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    resolvedBaseUrl: String = "",
    hostErrorMessage: String = AppStrings.ui_link_address_cannot_empty,
    protocol: String = "FTP",
) {
    // With no normalized URL yet, the caption echoes the raw host input.
    val resolvedLabel = resolvedBaseUrl.ifBlank { host }

    // Spacers span every column so they add a full-width gap rather than filling a single grid
    // cell.
    item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(12.dp)) }

    // Connection name — placeholder shows the default that will be applied when left blank.
    item {
        // The default is recomputed from the current host on every recomposition, so the
        // placeholder follows what is typed in the host field.
        NetworkNameField(
            name = name,
            onNameChange = onNameChange,
            defaultName = defaultNetworkName(protocol, host),
        )
    }

    // Host address
    item {
        OutlinedTextField(
            value = host,
            onValueChange = onHostChange,
            label = { Text(AppStrings.ui_link_address) },
            supportingText = {
                if (hostError) {
                    Text(hostErrorMessage, color = MaterialTheme.colorScheme.error)
                } else {
                    Text(AppStrings.ui_will_use_arg0.format(resolvedLabel))
                }
            },
            isError = hostError,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(8.dp)) }

    // Username field
    item {
        OutlinedTextField(
            value = username,
            onValueChange = onUsernameChange,
            label = { Text(AppStrings.common_username) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Password field
    item {
        PasswordOutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text(AppStrings.common_password) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    }
}
