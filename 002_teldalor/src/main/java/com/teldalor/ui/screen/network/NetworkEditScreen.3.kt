package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.teldalor.data.main.network.FtpDriveExtras
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkDriveExtras
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.data.main.network.NetworkShare
import com.teldalor.data.main.network.S3DriveExtras
import com.teldalor.data.main.network.SftpAuthType
import com.teldalor.data.main.network.SftpDriveExtras
import com.teldalor.data.main.network.SmbDriveExtras
import com.teldalor.data.main.network.WebDavAuthType
import com.teldalor.data.main.network.WebDavDriveExtras
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.network.form.selectedPassword
import com.teldalor.ui.screen.network.form.selectedPrivateKey
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.utils.NetworkAddress
import com.teldalor.utils.ShareNetworkLink
import com.teldalor.utils.SmbNetworkAddress
import com.teldalor.utils.WebDavBaseUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

/**
 * Edit screen for a saved network entry. It covers share links (NetworkShare) and the standard
 * protocols FTP, SFTP, SMB, WebDav and S3. Form fields start from the entry's values and are
 * validated on every recomposition.
 */
data class NetworkEditScreen(
    val entry: NetworkEntry
) : AppScreenRoute {

    @Composable
    override fun Content(navigator: AppNavigator) {
        val networkState: NetworkState = LocalNetworkState.current
        val fileState: FileState = LocalFileState.current
        val network = entry.network
        val protocolName = network.protocol
        // Separator used when the network has none of its own.
        val defaultSeparator = "/"

        // Each rememberSaveable is keyed on the entry's value, so a different entry resets the
        // field. The field survives configuration changes while the key stays the same.
        var nameState = rememberSaveable(network.name) { mutableStateOf(network.name) }
        var name by nameState
        var hostState = rememberSaveable(network.host) { mutableStateOf(network.host) }
        var host by hostState
        var usernameState = rememberSaveable(network.username) { mutableStateOf(network.username) }
        var username by usernameState
        var passwordState = rememberSaveable(network.password) { mutableStateOf(network.password) }
        var password by passwordState
        val currentExtras: NetworkDriveExtras = network.extras
        var passiveModeState =
            rememberSaveable(network.passiveMode) {
                mutableStateOf(network.passiveMode)
            }
        var passiveMode by passiveModeState
        var ftpsEnabledState =
            rememberSaveable(network.ftpsEnabled) {
                // Values in the protocol's extras take priority over the older flat fields on
                // Network. The same applies to each extras-backed field below.
                mutableStateOf(currentExtras.ftp?.ftpsEnabled ?: network.ftpsEnabled)
            }
        var ftpsEnabled by ftpsEnabledState
        var ftpPathEncodingState =
            rememberSaveable(network.ftpPathEncoding.name) {
                mutableStateOf(
                    currentExtras.ftp?.pathEncoding
                        ?: network.ftpPathEncoding
                )
            }
        var ftpPathEncoding by ftpPathEncodingState
        var sftpAuthTypeState =
            rememberSaveable(network.privateKey.orEmpty().isNotBlank()) {
                mutableStateOf(
                    if (network.privateKey.orEmpty().isNotBlank()) {
                        SftpAuthType.PRIVATE_KEY
                    } else {
                        SftpAuthType.PASSWORD
                    }
                )
            }
        var sftpAuthType by sftpAuthTypeState
        var privateKeyState =
            rememberSaveable(network.privateKey) {
                mutableStateOf(currentExtras.sftp?.privateKey ?: network.privateKey.orEmpty())
            }
        var privateKey by privateKeyState
        var knownHostsState =
            rememberSaveable(network.knownHosts) {
                mutableStateOf(currentExtras.sftp?.knownHosts ?: network.knownHosts.orEmpty())
            }
        var knownHosts by knownHostsState
        var smbDomainState =
            rememberSaveable(network.domain) {
                mutableStateOf(currentExtras.smb?.domain ?: network.domain.orEmpty())
            }
        var smbDomain by smbDomainState
        var webDavAuthTypeState =
            rememberSaveable(
                currentExtras.webDav?.authType ?: WebDavAuthType.BASIC
            ) {
                mutableStateOf(
                    currentExtras.webDav?.authType
                        ?: run {
                            // The flat webDavAuthType field is stored as a name string. An unknown
                            // or empty name falls back to BASIC instead of throwing.
                            runCatching {
                                WebDavAuthType.valueOf(network.webDavAuthType)
                            }.getOrDefault(WebDavAuthType.BASIC)
                        }
                )
            }
        var webDavAuthType by webDavAuthTypeState
        var webDavTokenState =
            rememberSaveable(currentExtras.webDav?.tokenValue ?: network.webDavTokenValue) {
                mutableStateOf(
                    currentExtras.webDav?.tokenValue
                        ?: network.webDavTokenValue
                )
            }
        var webDavToken by webDavTokenState
        var webDavTokenHeaderNameState =
            rememberSaveable(
                currentExtras.webDav?.tokenHeaderName ?: network.webDavTokenHeaderName
            ) {
                mutableStateOf(
                    currentExtras.webDav?.tokenHeaderName
                        ?: network.webDavTokenHeaderName.ifBlank { "Authorization" }
                )
            }
        var webDavTokenHeaderName by webDavTokenHeaderNameState
        var webDavTokenPrefixState =
            rememberSaveable(
                currentExtras.webDav?.tokenPrefix ?: network.webDavTokenPrefix
            ) {
                mutableStateOf(
                    currentExtras.webDav?.tokenPrefix
                        ?: network.webDavTokenPrefix
                )
            }
        var webDavTokenPrefix by webDavTokenPrefixState
        var webDavHeadersState =
            rememberSaveable(
                currentExtras.webDav?.customHeaders?.toWebDavHeaderEntries()
                    ?: network.webDavHeadersJson.webDavHeaderEntriesFromJson()
            ) { mutableStateOf(
                currentExtras.webDav?.customHeaders?.toWebDavHeaderEntries()
                    ?: network.webDavHeadersJson.webDavHeaderEntriesFromJson()
            ) }
        var webDavHeaders by webDavHeadersState
        var s3BucketState =
            rememberSaveable(
                currentExtras.s3?.bucket ?: network.s3Bucket
            ) { mutableStateOf(currentExtras.s3?.bucket ?: network.s3Bucket) }
        var s3Bucket by s3BucketState
        var s3RegionState =
            rememberSaveable(
                currentExtras.s3?.region ?: network.s3Region
            ) { mutableStateOf(currentExtras.s3?.region ?: network.s3Region) }
        var s3Region by s3RegionState
        var s3EndpointState =
            rememberSaveable(
                currentExtras.s3?.endpoint ?: network.s3Endpoint
            ) { mutableStateOf(currentExtras.s3?.endpoint ?: network.s3Endpoint) }
        var s3Endpoint by s3EndpointState
        var s3SessionTokenState =
            rememberSaveable(
                currentExtras.s3?.sessionToken ?: network.s3SessionToken
            ) { mutableStateOf(currentExtras.s3?.sessionToken ?: network.s3SessionToken) }
        var s3SessionToken by s3SessionTokenState
        var s3ForcePathStyleState =
            rememberSaveable(
                currentExtras.s3?.forcePathStyle ?: network.s3ForcePathStyle
            ) { mutableStateOf(currentExtras.s3?.forcePathStyle ?: network.s3ForcePathStyle) }
        var s3ForcePathStyle by s3ForcePathStyleState
        // This guards against concurrent tests. It is passed as a state object so runTestClick can
        // set and clear it.
        var isTestingState = rememberSaveable { mutableStateOf(false) }
        var isTesting by isTestingState
        val scope: CoroutineScope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }

        val parsedShare: ShareNetworkLink? =
            remember(host, network) {
                // Recomputed whenever the host text changes. Only a NetworkShare gets a parsed
                // link. For any other network it stays null, which is why canTest uses
                // canSaveStandard for them instead.
                if (network is NetworkShare) parseShareLink(host) else null
            }
        val parsedS3Endpoint: WebDavBaseUrl? =
            remember(protocolName, s3Endpoint) {
                // Unlike the other parsed values, this parses s3Endpoint without checking the
                // protocol. So it is non-null for any protocol whenever the endpoint text parses,
                // but only the "S3" branches read it.
                parseWebDavBaseUrl(host = s3Endpoint, defaultPort = "443")
            }
        val parsedFtpHost: NetworkAddress? =
            remember(protocolName, host) {
                if (protocolName == "FTP") {
                    parseNetworkAddress(host, 21)
                } else {
                    null
                }
            }
        val parsedSftpHost: NetworkAddress? =
            remember(protocolName, host) {
                if (protocolName == "SFTP") {
                    parseNetworkAddress(host, 22)
                } else {
                    null
                }
            }
        val parsedSmbHost: SmbNetworkAddress? =
            remember(protocolName, host) {
                if (protocolName == "SMB") {
                    parseSmbNetworkAddress(host, 445)
                } else {
                    null
                }
            }
        val parsedWebDavHost: WebDavBaseUrl? =
            remember(protocolName, host) {
                if (protocolName == "WebDav") {
                    parseWebDavBaseUrl(host, defaultPort = "443")
                } else {
                    null
                }
            }
        // Only share links require a name. Standard networks may be saved with an empty name.
        val nameError = name.trim().isEmpty() && network is NetworkShare
        // SMB has no blank-host check of its own; it relies on parseSmbNetworkAddress returning
        // null for unusable input. For S3 the endpoint field, not host, is validated.
        val hostError =
            when (protocolName) {
                "FTP" ->
                    host.trim().isEmpty() || parsedFtpHost == null
                "SMB" ->
                    parsedSmbHost == null
                "WebDav" ->
                    host.trim().isEmpty() || parsedWebDavHost == null
                "S3" ->
                    s3Endpoint.trim().isEmpty() ||
                        parsedS3Endpoint == null
                "SFTP" ->
                    host.trim().isEmpty() || parsedSftpHost == null
                else ->
                    host.trim().isEmpty()
            }
        // A share name found in the host text wins. Otherwise the share already stored in the SMB
        // extras is kept, so a host without a share path still saves.
        val resolvedSmbShareName = parsedSmbHost?.share ?: currentExtras.smb?.share.orEmpty()
        // An unknown protocol is never saveable as a standard network.
        val canSaveStandard =
            when (protocolName) {
                "SMB" ->
                    resolvedSmbShareName.isNotBlank()
                "WebDav" ->
                    parsedWebDavHost != null
                "S3" ->
                    parsedS3Endpoint != null
                "FTP" ->
                    parsedFtpHost != null
                "SFTP" ->
                    parsedSftpHost != null
                else ->
                    false
            }
        val canSave = !nameError && !hostError && (network is NetworkShare || canSaveStandard)
        val canTest =
            when {
                network is NetworkShare ->
                    parsedShare != null
                else ->
                    canSaveStandard
            }

        // Builds the edited network from the form and saves it.
        val handleSaveClick: () -> Unit = handleSaveClick@{
            // canSave already covers nameError and canSaveStandard. The later early returns repeat
            // those checks so the Kotlin null checks on the parsed values can narrow their types.
            if (!canSave) {
                return@handleSaveClick
            }
            val updatedNetwork =
                if (network is NetworkShare) {
                    if (nameError) {
                        return@handleSaveClick
                    }
                    // When parsedShare is non-null, it is smart-cast inside the NetworkShare
                    // constructor below.
                    parsedShare
                        ?: return@handleSaveClick
                    // A password typed in the form takes priority. When the field is blank, the
                    // password embedded in the share link is used, or empty if the link has none.
                    NetworkShare(
                        name = name.trim(),
                        sharedUrl = parsedShare.baseUrl,
                        sharedPassword = password.trim()
                            .ifBlank { parsedShare.password.orEmpty() },
                        pathSeparator = (network.pathSeparator.ifBlank { defaultSeparator }),
                        username = username.trim(),
                        pinned = network.pinned
                    )
                } else {
                    if (!canSaveStandard) {
                        return@handleSaveClick
                    }
                    // Only the protocol's own extras block is replaced. The other blocks in
                    // currentExtras are carried over unchanged by copy().
                    val updatedExtras =
                        when (protocolName) {
                            "WebDav" ->
                                currentExtras.copy(
                                    webDav =
                                        WebDavDriveExtras(
                                            authType = webDavAuthType,
                                            tokenValue = webDavToken,
                                            tokenHeaderName =
                                                webDavTokenHeaderName.trim()
                                                    .ifBlank { "Authorization" },
                                            tokenPrefix = webDavTokenPrefix,
                                            customHeaders =
                                                webDavHeaders.toHeaderMap()
                                        )
                                )

                            "S3" ->
                                currentExtras.copy(
                                    s3 =
                                        S3DriveExtras(
                                            bucket = s3Bucket.trim(),
                                            region = s3Region.trim(),
                                            endpoint = parsedS3Endpoint?.normalizedBaseUrl ?: return@handleSaveClick,
                                            sessionToken = s3SessionToken.trim(),
                                            forcePathStyle = s3ForcePathStyle
                                        )
                                )

                            "FTP" ->
                                currentExtras.copy(
                                    ftp =
                                        FtpDriveExtras(
                                            passiveMode = passiveMode,
                                            ftpsEnabled = ftpsEnabled,
                                            pathEncoding = ftpPathEncoding
                                        )
                                )

                            "SMB" ->
                                currentExtras.copy(
                                    smb =
                                        SmbDriveExtras(
                                            share = resolvedSmbShareName,
                                            domain = smbDomain.trim()
                                        )
                                )

                            "SFTP" ->
                                currentExtras.copy(
                                    sftp =
                                        SftpDriveExtras(
                                            privateKey =
                                                selectedPrivateKey(
                                                    sftpAuthType,
                                                    privateKey
                                                ),
                                            knownHosts = knownHosts
                                        )
                                )

                            else ->
                                currentExtras
                        }
                    // The host is stored in normalized form when parsing succeeded. For FTP, SMB
                    // and SFTP it falls back to the trimmed text. In practice canSaveStandard
                    // makes FTP and SFTP parse first, but SMB only needs a share name, so an
                    // unparsed SMB host can still reach the fallback.
                    Network(
                        name = name.trim(),
                        pathSeparator = (network.pathSeparator.ifBlank { defaultSeparator }),
                        protocol = network.protocol,
                        host =
                            when (protocolName) {
                                "WebDav" ->
                                    parsedWebDavHost?.normalizedBaseUrl
                                        ?: return@handleSaveClick
                                "S3" ->
                                    parsedS3Endpoint?.normalizedBaseUrl ?: return@handleSaveClick
                                "FTP" ->
                                    parsedFtpHost?.normalizedHost ?: host.trim()
                                "SMB" ->
                                    parsedSmbHost?.normalizedHost ?: host.trim()
                                "SFTP" ->
                                    parsedSftpHost?.normalizedHost ?: host.trim()
                                else ->
                                    host.trim()
                            },
                        username = username.trim(),
                        password =
                            if (protocolName == "SFTP") {
                                // For SFTP the stored password depends on the chosen auth type.
                                // The private key goes through selectedPrivateKey the same way in
                                // the extras, so each auth type keeps its own credential.
                                selectedPassword(
                                    sftpAuthType,
                                    password
                                )
                            } else {
                                // The password is passed untrimmed, unlike the username and name.
                                password
                            },
                        pinned = network.pinned,
                        extras = updatedExtras
                    )
                }
            // This is a reference comparison against the entry this screen was opened with, not
            // the rebuilt updatedNetwork, which is always a new object. It tells the save routine
            // whether the network open on the desk is the one being replaced.
            val isEditingCurrent =
                fileState.deskType.value === entry.network
            // The save runs in the composition's scope as well. If the screen is disposed before
            // runSaveClick finishes, the save is cancelled.
            scope.launch {
                runSaveClick(
                    networkState = networkState,
                    screen = this@NetworkEditScreen,
                    updatedNetwork = updatedNetwork,
                    isEditingCurrent = isEditingCurrent,
                    fileState = fileState,
                    navigator = navigator
                )
            }
        }

        // Builds a network from the form, falling back to a temporary name, and tries to connect with it.
        val handleTestClick: () -> Unit = handleTestClick@{
            // A click while a test is already running, or with unparseable input, is ignored
            // silently.
            if (canTest && !isTesting) {
                val testNetwork =
                    if (network is NetworkShare) {
                        parsedShare
                            ?: return@handleTestClick
                        NetworkShare(
                            name = name.trim().ifBlank { AppStrings.ui_temporary_connection },
                            sharedUrl = parsedShare.baseUrl,
                            sharedPassword = password.trim()
                                .ifBlank { parsedShare.password.orEmpty() },
                            pathSeparator = (network.pathSeparator.ifBlank { defaultSeparator }),
                            pinned = network.pinned
                        )
                    } else {
                        val updatedExtras =
                            when (protocolName) {
                                "WebDav" ->
                                    currentExtras.copy(
                                        webDav =
                                            WebDavDriveExtras(
                                                authType = webDavAuthType,
                                                tokenValue = webDavToken,
                                                tokenHeaderName =
                                                    webDavTokenHeaderName.trim()
                                                        .ifBlank { "Authorization" },
                                                tokenPrefix = webDavTokenPrefix,
                                                customHeaders =
                                                    webDavHeaders.toHeaderMap()
                                            )
                                    )

                                "S3" ->
                                    currentExtras.copy(
                                        s3 =
                                            S3DriveExtras(
                                                bucket = s3Bucket.trim(),
                                                region = s3Region.trim(),
                                                endpoint = parsedS3Endpoint?.normalizedBaseUrl ?: return@handleTestClick,
                                                sessionToken = s3SessionToken.trim(),
                                                forcePathStyle = s3ForcePathStyle
                                            )
                                    )

                                "FTP" ->
                                    currentExtras.copy(
                                        ftp =
                                            FtpDriveExtras(
                                                passiveMode = passiveMode,
                                                ftpsEnabled = ftpsEnabled,
                                                pathEncoding = ftpPathEncoding
                                            )
                                    )

                                "SMB" ->
                                    currentExtras.copy(
                                        smb =
                                            SmbDriveExtras(
                                                share = resolvedSmbShareName,
                                                domain = smbDomain.trim()
                                            )
                                    )

                                "SFTP" ->
                                    currentExtras.copy(
                                        sftp =
                                            SftpDriveExtras(
                                                privateKey =
                                                    selectedPrivateKey(
                                                        sftpAuthType,
                                                        privateKey
                                                    ),
                                                knownHosts = knownHosts
                                            )
                                    )

                                else ->
                                    currentExtras
                            }
                        Network(
                            name = name.trim().ifBlank { AppStrings.ui_temporary_connection },
                            pathSeparator = (network.pathSeparator.ifBlank { defaultSeparator }),
                            protocol = network.protocol,
                            pinned = network.pinned,
                            host =
                                when (protocolName) {
                                    "WebDav" ->
                                        parsedWebDavHost?.normalizedBaseUrl
                                            ?: return@handleTestClick
                                    "S3" ->
                                        parsedS3Endpoint?.normalizedBaseUrl
                                            ?: return@handleTestClick
                                    "FTP" ->
                                        parsedFtpHost?.normalizedHost ?: host.trim()
                                    "SMB" ->
                                        parsedSmbHost?.normalizedHost ?: host.trim()
                                    "SFTP" ->
                                        parsedSftpHost?.normalizedHost ?: host.trim()
                                    else ->
                                        host.trim()
                                },
                            username = username.trim(),
                            password =
                                if (protocolName == "SFTP") {
                                    selectedPassword(
                                        sftpAuthType,
                                        password
                                    )
                                } else {
                                    password
                                },
                            extras = updatedExtras
                        )
                    }
                // The test runs in the composition's scope, so it is cancelled if the screen
                // leaves composition. Results go to snackbarHostState.
                scope.launch {
                    runTestClick(
                        testNetwork = testNetwork,
                        snackbarHostState = snackbarHostState,
                        isTestingState = isTestingState
                    )
                }
            }
        }

    }

}
