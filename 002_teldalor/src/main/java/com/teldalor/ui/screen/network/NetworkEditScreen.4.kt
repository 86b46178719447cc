/*
 * Shows an editing form for one saved network connection whose fields depend on its protocol, and
 * writes the edits back when the user saves. Each field is copied once from the view model into
 * local Compose state, and the form edits only those local copies. Save and Test both run validate
 * first; Test builds a credentials snapshot from the local state, while Save copies every local
 * value back onto the view model before calling saveNetworkConnection and leaving the screen.
 * Results and validation errors appear in a snackbar.
 */
package com.teldalor.ui.screen.network

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.buttons.TestConnectionButton
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.network.form.SftpAuthType
import kotlinx.coroutines.launch

object NetworkEditScreen : AppScreenRoute {
    @Composable
    override fun Content() =
        with(IKodein.byLocal<TransferViewModel>("EditingConnectionVM", { connectionId })) {
            // remember without keys runs its initializer only once while this composable stays in
            // the composition. Later changes to connectionName on the view model therefore do not
            // reset the field, and typed text is kept across recompositions.
            val name = remember { mutableStateOf(connectionName) }
            val host = remember { mutableStateOf(connectionHost) }
            val username = remember { mutableStateOf(connectionUsername) }
            val password = remember { mutableStateOf(connectionPassword) }
            // FTP-specific
            val ftpPassiveMode = remember { mutableStateOf(connectionFtpPassiveMode) }
            val ftpsEnabled = remember { mutableStateOf(connectionFtpsEnabled) }
            val ftpPathEncoding = remember { mutableStateOf(connectionFtpPathEncoding) }
            // SFTP-specific
            val sftpAuthType = remember { mutableStateOf(connectionSftpAuthType) }
            val sftpPrivateKeyPath = remember { mutableStateOf(connectionSftpPrivateKeyPath) }
            val sftpKnownHostsPath = remember { mutableStateOf(connectionSftpKnownHostsPath) }
            // SMB-specific
            val smbShare = remember { mutableStateOf(connectionSmbShare) }
            val smbDomain = remember { mutableStateOf(connectionSmbDomain) }
            // WebDAV-specific
            val webDavAuthType = remember { mutableStateOf(connectionWebDavAuthType) }
            val webDavToken = remember { mutableStateOf(connectionWebDavToken) }
            val webDavTokenHeaderName = remember { mutableStateOf(connectionWebDavTokenHeaderName) }
            val webDavTokenPrefix = remember { mutableStateOf(connectionWebDavTokenPrefix) }

            // The snackbar host state, coroutine scope and isTesting flag are each created once
            // and shared by both click handlers. showSnackbar is a suspend function, so every
            // message is shown inside scope.launch.
            val snackbarHostState = remember { SnackbarHostState() }
            val scope = rememberCoroutineScope()
            val navigator = IKodein.byLocal<AppNavigator>()
            // Set to true only for the duration of a connection test and passed to
            // TestConnectionButton.
            val isTesting = remember { mutableStateOf(false) }
            // Shared helpers
            fun currentCredentials(): ServiceConnectionCredentials = ServiceConnectionCredentials(
                id = connectionId,
                type = connectionType,
                name = name.value,
                host = host.value,
                username = username.value,
                password = password.value,
                ftpPassiveMode = ftpPassiveMode.value,
                ftpsEnabled = ftpsEnabled.value,
                ftpPathEncoding = ftpPathEncoding.value,
                sftpAuthType = sftpAuthType.value,
                sftpPrivateKeyPath = sftpPrivateKeyPath.value,
                sftpKnownHostsPath = sftpKnownHostsPath.value,
                smbShare = smbShare.value,
                smbDomain = smbDomain.value,
                webDavAuthType = webDavAuthType.value,
                webDavToken = webDavToken.value,
                webDavTokenHeaderName = webDavTokenHeaderName.value,
                webDavTokenPrefix = webDavTokenPrefix.value
            )

            // Returns the first failing message for the current type, or null when the form is
            // acceptable. Checks run top to bottom, so only one error is reported at a time. For
            // example, an SFTP form with a blank username and KEY auth with no key path reports
            // "Username is required". Any type not listed below always fails, which means Save can
            // never succeed for it.
            fun validate(): String? = when (connectionType) {
                ServiceConnectionType.FTP -> {
                    when {
                        name.value.isBlank() -> "Name is required"
                        host.value.isBlank() -> "Host is required"
                        username.value.isBlank() -> "Username is required"
                        else -> null
                    }
                }
                ServiceConnectionType.SFTP -> {
                    when {
                        name.value.isBlank() -> "Name is required"
                        host.value.isBlank() -> "Host is required"
                        username.value.isBlank() -> "Username is required"
                        // The key path is required only when KEY auth is selected. With any other
                        // auth type, a blank path passes.
                        sftpAuthType.value == SftpAuthType.KEY && sftpPrivateKeyPath.value.isBlank() -> "Private key path is required for key authentication"
                        else -> null
                    }
                }
                // SMB does not check username. A share name is required in addition to name and
                // host.
                ServiceConnectionType.SMB -> {
                    when {
                        name.value.isBlank() -> "Name is required"
                        host.value.isBlank() -> "Host is required"
                        smbShare.value.isBlank() -> "Share name is required"
                        else -> null
                    }
                }
                // For WebDAV the host field holds a URL, so its error message says URL. Username,
                // password and token are not checked.
                ServiceConnectionType.WEBDAV -> {
                    when {
                        name.value.isBlank() -> "Name is required"
                        host.value.isBlank() -> "URL is required"
                        else -> null
                    }
                }
                // API checks only name and host. Its form has no username field at all.
                ServiceConnectionType.API -> {
                    when {
                        name.value.isBlank() -> "Name is required"
                        host.value.isBlank() -> "Host is required"
                        else -> null
                    }
                }
                else -> "Unrecognized service type"
            }

            // Both branches launch a coroutine rather than suspending here, because click
            // callbacks are not suspend functions.
            val handleTestClick = {
                val error = validate()
                if (error != null) {
                    scope.launch { snackbarHostState.showSnackbar(error) }
                } else {
                    scope.launch {
                        // Set before the call and cleared in finally, so the flag returns to false
                        // even if testServiceConnection throws or the coroutine is cancelled.
                        isTesting.value = true
                        try {
                            // The result's message is shown whether or not the test succeeded. The
                            // test works on a snapshot of the credentials and does not change the
                            // view model.
                            val result = testServiceConnection(currentCredentials())
                            snackbarHostState.showSnackbar(
                                message = result.message,
                                duration = SnackbarDuration.Short,
                            )
                        } finally {
                            isTesting.value = false
                        }
                    }
                }
            }

            // When validation fails, nothing is written back and the screen stays open. On success
            // every field is written back before the save call, and navigation happens only after
            // saveNetworkConnection returns.
            val handleSaveClick = {
                val error = validate()
                if (error != null) {
                    scope.launch { snackbarHostState.showSnackbar(error) }
                } else {
                    // Every field is written back regardless of connectionType. Fields the current
                    // form does not show are simply rewritten with the values they were loaded
                    // with.
                    connectionName = name.value
                    connectionHost = host.value
                    connectionUsername = username.value
                    connectionPassword = password.value
                    connectionFtpPassiveMode = ftpPassiveMode.value
                    connectionFtpsEnabled = ftpsEnabled.value
                    connectionFtpPathEncoding = ftpPathEncoding.value
                    connectionSftpAuthType = sftpAuthType.value
                    connectionSftpPrivateKeyPath = sftpPrivateKeyPath.value
                    connectionSftpKnownHostsPath = sftpKnownHostsPath.value
                    connectionSmbShare = smbShare.value
                    connectionSmbDomain = smbDomain.value
                    connectionWebDavAuthType = webDavAuthType.value
                    connectionWebDavToken = webDavToken.value
                    connectionWebDavTokenHeaderName = webDavTokenHeaderName.value
                    connectionWebDavTokenPrefix = webDavTokenPrefix.value
                    // This runs after all the assignments above, so the view model properties
                    // already hold the edited values when the save begins.
                    saveNetworkConnection()
                    // Leaves the screen once the save call has returned.
                    navigator.goBack()
                }
            }

            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Text(
                                when (connectionType) {
                                    // API and any unlisted type fall through to the generic "Edit
                                    // Connection" title.
                                    ServiceConnectionType.FTP -> "Edit FTP Connection"
                                    ServiceConnectionType.SFTP -> "Edit SFTP Connection"
                                    ServiceConnectionType.SMB -> "Edit SMB Connection"
                                    ServiceConnectionType.WEBDAV -> "Edit WebDAV Connection"
                                    else -> "Edit Connection"
                                }
                            )
                        },
                        navigationIcon = {

                            IconButton(
                                onClick = { navigator.goBack() }
                            ) {
                                // Going back here skips validate and the write-back, so any
                                // unsaved edits in the local state are dropped.
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back"
                                )
                            }
                        },
                    )
                },
                bottomBar = {

                    Row(
                        modifier = Modifier.padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The save button sits beside the test button in the bottom bar, so both
                        // stay visible while the form scrolls.
                        FloatingActionButton(
                            onClick = handleSaveClick
                        ) {
                            Icon(Icons.Default.Check, contentDescription = "Save")
                        }
                        // The test button receives the current isTesting value so it can reflect a
                        // test that is still running.
                        TestConnectionButton(
                            isTesting = isTesting.value,
                            onClick = handleTestClick
                        )
                    }
                },
                snackbarHost = {
                    SnackbarHost(hostState = snackbarHostState)
                }
            ) { innerPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(innerPadding)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // verticalScroll comes before the padding modifiers, so the inner padding and
                    // the 24dp margin scroll together with the fields. Each branch binds one form
                    // to the shared state holders, so switching forms would still leave the values
                    // of the others in place.
                    when (connectionType) {
                        ServiceConnectionType.API -> {
                            // The API form edits only name, host and password. It passes no
                            // username, which matches validate not requiring one for API.
                            ApiFormContent(
                                name = name.value,
                                onNameChange = { name.value = it },
                                host = host.value,
                                onHostChange = { host.value = it },
                                password = password.value,
                                onPasswordChange = { password.value = it }
                            )
                        }
                        ServiceConnectionType.FTP -> {
                            FtpFormContent(
                                name = name.value,
                                onNameChange = { name.value = it },
                                host = host.value,
                                onHostChange = { host.value = it },
                                username = username.value,
                                onUsernameChange = { username.value = it },
                                password = password.value,
                                onPasswordChange = { password.value = it },
                                passiveMode = ftpPassiveMode.value,
                                onPassiveModeChange = { ftpPassiveMode.value = it },
                                ftpsEnabled = ftpsEnabled.value,
                                onFtpsEnabledChange = { ftpsEnabled.value = it },
                                pathEncoding = ftpPathEncoding.value,
                                onPathEncodingChange = { ftpPathEncoding.value = it }
                            )
                        }
                        ServiceConnectionType.SFTP -> {
                            // The SFTP form receives the auth type along with both key and
                            // password inputs. How it uses them is decided by SftpFormContent.
                            SftpFormContent(
                                name = name.value,
                                onNameChange = { name.value = it },
                                host = host.value,
                                onHostChange = { host.value = it },
                                authType = sftpAuthType.value,
                                onAuthTypeChange = { sftpAuthType.value = it },
                                username = username.value,
                                onUsernameChange = { username.value = it },
                                password = password.value,
                                onPasswordChange = { password.value = it },
                                privateKeyPath = sftpPrivateKeyPath.value,
                                onPrivateKeyPathChange = { sftpPrivateKeyPath.value = it },
                                knownHostsPath = sftpKnownHostsPath.value,
                                onKnownHostsPathChange = { sftpKnownHostsPath.value = it }
                            )
                        }
                        ServiceConnectionType.SMB -> {
                            SmbFormContent(
                                name = name.value,
                                onNameChange = { name.value = it },
                                host = host.value,
                                onHostChange = { host.value = it },
                                username = username.value,
                                onUsernameChange = { username.value = it },
                                password = password.value,
                                onPasswordChange = { password.value = it },
                                share = smbShare.value,
                                onShareChange = { smbShare.value = it },
                                domain = smbDomain.value,
                                onDomainChange = { smbDomain.value = it }
                            )
                        }
                        ServiceConnectionType.WEBDAV -> {
                            // The WebDAV form edits the token header name and prefix alongside the
                            // token. Saving stores them as they are, with no checks.
                            WebDavFormContent(
                                name = name.value,
                                onNameChange = { name.value = it },
                                host = host.value,
                                onHostChange = { host.value = it },
                                authType = webDavAuthType.value,
                                onAuthTypeChange = { webDavAuthType.value = it },
                                username = username.value,
                                onUsernameChange = { username.value = it },
                                password = password.value,
                                onPasswordChange = { password.value = it },
                                token = webDavToken.value,
                                onTokenChange = { webDavToken.value = it },
                                tokenHeaderName = webDavTokenHeaderName.value,
                                onTokenHeaderNameChange = { webDavTokenHeaderName.value = it },
                                tokenPrefix = webDavTokenPrefix.value,
                                onTokenPrefixChange = { webDavTokenPrefix.value = it }
                            )
                        }

                        else -> Unit
                    }
                }
            }
        }
}
