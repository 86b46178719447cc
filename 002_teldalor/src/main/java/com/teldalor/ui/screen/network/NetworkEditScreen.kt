/*
 * Shows an edit form for one stored network connection and lets the user test the connection or
 * save the edited values. Each field's editable value is held in saveable state keyed by the entry
 * id and starts from the stored network and its per-protocol extras. Parsed addresses, error flags
 * and error texts are recomputed from that state on every recomposition. Those flags decide
 * whether the Save and Test handlers act and which errors the form sections show. Save writes the
 * values back into the stored network object, persists it through NetworkState and pops the
 * screen. Test runs testConnection on a preview network built from the current form values and
 * reports the result in a snackbar.
 */
package com.teldalor.ui.screen.network

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.teldalor.data.main.network.NetworkDriveExtras
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.data.main.network.NetworkShare
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.screen.network.form.WebDavHeaderEntry
import com.teldalor.ui.screen.network.form.sftpAuthTypeFromPrivateKey
import com.teldalor.ui.screen.network.form.webDavHeaderEntryListSaver
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.utils.parseNetworkAddress
import com.teldalor.utils.parseShareNetworkLink
import com.teldalor.utils.parseSmbAddress
import com.teldalor.utils.parseWebDavBaseUrl
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Route for editing one existing entry; the entry is passed in by the caller and the screen edits
 * the network object it holds.
 */
class NetworkEditScreen(private val entry: NetworkEntry) : AppScreenRoute {

    @Composable
    override fun Content() {
        // Throws if no navigator is provided, so this screen only works inside the app's
        // navigation host.
        val navigator = LocalAppNavigator.currentOrThrow
        val networkState = koinInject<NetworkState>()
        val fileState = koinInject<FileState>()
        val notificationScope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // Uncaught failures in launched work are reported through the snackbar
        val scope = rememberCoroutineScope {
            // The snackbar is shown from notificationScope, a separate scope, rather than from the
            // scope whose coroutine just failed. A failing save therefore never reaches
            // navigator.pop(), and its message is shown instead; an exception with no message
            // shows an empty snackbar.
            CoroutineExceptionHandler { _, throwable ->
                notificationScope.launch {
                    snackbarHostState.showSnackbar(throwable.message.orEmpty())
                }
            }
        }

        val network = entry.network
        // Remembered against the network object, so the extras are read once per network rather
        // than on every recomposition.
        val initialExtras = remember(network) { network.extras }
        // Every rememberSaveable below is keyed by this id. The form keeps unsaved edits across
        // configuration changes and process recreation, and reinitialises from the stored network
        // when a different entry is shown.
        val formKey = entry.id

        // ── Common fields ──
        var name by rememberSaveable(formKey) { mutableStateOf(network.name) }
        var host by rememberSaveable(formKey) { mutableStateOf(network.host) }
        var username by rememberSaveable(formKey) { mutableStateOf(network.username) }
        var password by rememberSaveable(formKey) { mutableStateOf(network.password) }

        // ── FTP extras ──
        val protocolName = network.protocol
        val defaultPathSeparator = remember(protocolName) {
            when (protocolName) {
                "SMB" -> "\\"
                else -> "/"
            }
        }
        var ftpPassiveMode by rememberSaveable(formKey) { mutableStateOf(initialExtras.ftp.passiveMode) }
        var ftpsEnabled by rememberSaveable(formKey) { mutableStateOf(initialExtras.ftp.ftpsEnabled) }
        var ftpPathEncoding by rememberSaveable(formKey) { mutableStateOf(initialExtras.ftp.pathEncoding) }

        // ── SFTP extras ──
        var sftpPrivateKey by rememberSaveable(formKey) { mutableStateOf(initialExtras.sftp.privateKey) }
        // The initial auth type comes from sftpAuthTypeFromPrivateKey applied to the stored
        // private key; afterwards the user can change it independently of the key text.
        var sftpAuthType by rememberSaveable(formKey) { mutableStateOf(sftpAuthTypeFromPrivateKey(initialExtras.sftp.privateKey)) }
        var sftpKnownHosts by rememberSaveable(formKey) { mutableStateOf(initialExtras.sftp.knownHosts) }

        // ── SMB extras ──
        var smbShare by rememberSaveable(formKey) { mutableStateOf(initialExtras.smb.share) }
        var smbDomain by rememberSaveable(formKey) { mutableStateOf(initialExtras.smb.domain) }

        // ── WebDAV extras ──
        var webDavAuthType by rememberSaveable(formKey) { mutableStateOf(initialExtras.webdav.authType) }
        var webDavToken by rememberSaveable(formKey) { mutableStateOf(initialExtras.webdav.token) }
        var webDavTokenHeaderName by rememberSaveable(formKey) { mutableStateOf(initialExtras.webdav.tokenHeaderName) }
        var webDavTokenPrefix by rememberSaveable(formKey) { mutableStateOf(initialExtras.webdav.tokenPrefix) }
        // A list of WebDavHeaderEntry needs the custom saver to be stored in saved state. The
        // stored map becomes editable rows, and the rows turn back into a map only on save or
        // test.
        var webDavHeaders by rememberSaveable(formKey, stateSaver = webDavHeaderEntryListSaver) {
            mutableStateOf(initialExtras.webdav.headers.map { (key, value) ->
                WebDavHeaderEntry(key = key, value = value)
            })
        }

        // ── S3 extras ──
        var s3SessionToken by rememberSaveable(formKey) { mutableStateOf(initialExtras.s3.sessionToken) }
        var s3Bucket by rememberSaveable(formKey) { mutableStateOf(initialExtras.s3.bucket) }
        var s3Region by rememberSaveable(formKey) { mutableStateOf(initialExtras.s3.region) }
        var s3ForcePathStyle by rememberSaveable(formKey) { mutableStateOf(initialExtras.s3.forcePathStyle) }

        // ── Resolved values ──
        val nameBlank = name.isBlank()
        val hostBlank = host.isBlank()
        // Parsed for every protocol, but only consulted when the network is a NetworkShare; null
        // means the address could not be parsed.
        val shareParsedHost = remember(host) {
            host.parseShareNetworkLink(1204)
        }
        // Only the parser matching the stored protocol runs, and the others stay null. Each gets
        // its protocol's standard port (FTP 21, SFTP 22, SMB 445). Keying on host means parsing
        // reruns only when the address text changes.
        val ftpParsedHost = remember(host, protocolName) {
            when (protocolName) {
                "FTP" -> host.parseNetworkAddress(21)
                else -> null
            }
        }
        val sftpParsedHost = remember(host, protocolName) {
            when (protocolName) {
                "SFTP" -> host.parseNetworkAddress(22)
                else -> null
            }
        }
        val smbParsedHost = remember(host, protocolName) {
            when (protocolName) {
                "SMB" -> host.parseSmbAddress(445)
                else -> null
            }
        }
        val webDavParsedHost = remember(host, protocolName) {
            when (protocolName) {
                "WebDav" -> host.parseWebDavBaseUrl()
                else -> null
            }
        }
        // A blank host short-circuits to null without calling the parser, so a blank S3 endpoint
        // always counts as an error.
        val s3ParsedEndpoint = remember(host, protocolName) {
            when (protocolName) {
                "S3" -> host.takeIf { it.isNotBlank() }?.parseWebDavBaseUrl()
                else -> null
            }
        }
        val shareHostBlank = hostBlank
        // A share is in error when the address is blank or unparseable. The resolved base URL is
        // empty in either case.
        val shareHasError = shareHostBlank || shareParsedHost == null
        val shareResolvedBaseUrl = shareParsedHost?.baseUrl.orEmpty()
        // Blank is checked before parse failure, so an empty field shows the "cannot be empty"
        // text rather than the "invalid" one; the empty string means no error.
        val shareHostErrorText = when {
            hostBlank -> AppStrings.ui_link_address_cannot_empty
            shareParsedHost == null -> AppStrings.ui_link_address_invalid
            else -> ""
        }
        val ftpHostBlank = hostBlank
        val ftpHasError = ftpHostBlank || ftpParsedHost == null
        val sftpHostBlank = hostBlank
        val sftpHasError = sftpHostBlank || sftpParsedHost == null
        val smbHostBlank = hostBlank
        val smbHasError = smbHostBlank || smbParsedHost == null
        // A typed share name wins after trimming (" media " becomes "media"). If it is blank, the
        // share name parsed from the host address is used. If neither gives one, smbShareError is
        // raised.
        val smbResolvedShare = smbShare.trim().ifBlank { smbParsedHost?.shareName.orEmpty() }
        val smbShareError = smbResolvedShare.isBlank()
        val webDavHostBlank = hostBlank
        val webDavHasError = webDavHostBlank || webDavParsedHost == null
        val s3HostBlank = hostBlank
        val s3HasError = s3HostBlank || s3ParsedEndpoint == null
        // The S3 form reuses username and password as access key and secret key. These checks are
        // false for every other protocol, so they never block a non-S3 save.
        val s3AccessKeyError = protocolName == "S3" && username.isBlank()
        val s3SecretKeyError = protocolName == "S3" && password.isBlank()
        val s3BucketError = protocolName == "S3" && s3Bucket.isBlank()
        val s3RegionError = protocolName == "S3" && s3Region.isBlank()
        val ftpHostErrorText = when {
            hostBlank -> AppStrings.ui_link_address_cannot_empty
            ftpParsedHost == null -> AppStrings.ui_link_address_invalid
            else -> ""
        }
        val sftpHostErrorText = when {
            hostBlank -> AppStrings.ui_link_address_cannot_empty
            sftpParsedHost == null -> AppStrings.ui_link_address_invalid
            else -> ""
        }
        val smbHostErrorText = when {
            hostBlank -> AppStrings.ui_link_address_cannot_empty
            smbParsedHost == null -> AppStrings.ui_link_address_invalid
            else -> ""
        }
        val smbShareErrorText = AppStrings.ui_please_enter_share_name_include_share_name_link_address
        val webDavHostErrorText = when {
            hostBlank -> AppStrings.ui_link_address_cannot_empty
            webDavParsedHost == null -> AppStrings.ui_link_address_invalid
            else -> ""
        }
        // Unlike the other protocols, a blank S3 host reports the endpoint-specific message.
        val s3HostErrorText = when {
            hostBlank -> AppStrings.ui_endpoint_cannot_empty
            s3ParsedEndpoint == null -> AppStrings.ui_link_address_invalid
            else -> ""
        }
        val requiresSmbShareName = protocolName == "SMB"
        val requiresS3Fields = protocolName == "S3"
        // Picks the host error for the stored protocol; any protocol not listed here is only
        // checked for a blank host.
        val hostHasError = when (protocolName) {
            "WebDav" -> webDavHasError
            "S3" -> s3HasError
            "FTP" -> ftpHasError
            "SMB" -> smbHasError
            "SFTP" -> sftpHasError
            else -> hostBlank
        }

        // Standard networks need a name, a valid host, a resolvable share name for SMB, and all
        // four S3 credentials and location fields for S3.
        val canSaveStandard = !nameBlank && !hostHasError &&
            (!requiresSmbShareName || !smbShareError) &&
            (!requiresS3Fields || (!s3AccessKeyError && !s3SecretKeyError && !s3BucketError && !s3RegionError))

        // A NetworkShare is saved from its parsed link and its name only, so protocol fields and
        // host errors play no part.
        val canSave = if (network is NetworkShare) {
            !shareHasError && name.isNotBlank()
        } else {
            canSaveStandard
        }

        // Testing has the same requirements as saving except the name, since a connection can be
        // tried before the entry is named.
        val canTest = if (network is NetworkShare) {
            !shareHasError
        } else {
            !hostHasError &&
                (!requiresSmbShareName || !smbShareError) &&
                (!requiresS3Fields || (!s3AccessKeyError && !s3SecretKeyError && !s3BucketError && !s3RegionError))
        }

        // Plain remember, not saveable: it drives the bottom bar's testing indicator and starts
        // false again if the screen is recreated.
        var isTesting by remember { mutableStateOf(false) }
        val currentNetwork = network

        // The bottom bar does not receive canSave, so this guard is what stops an invalid save;
        // the click does nothing then. The stored network object is changed in place before the
        // save coroutine starts.
        val handleSaveClick: () -> Unit = {
            if (canSave) {
                if (currentNetwork is NetworkShare) {
                    // With a blank name, the name parsed from the share link is used instead.
                    currentNetwork.name = if (nameBlank) shareParsedHost?.name.orEmpty() else name
                    currentNetwork.url = shareParsedHost?.baseUrl.orEmpty()
                } else {
                    currentNetwork.name = name
                    currentNetwork.host = host
                    currentNetwork.username = username
                    currentNetwork.password = password
                    // Each protocol's extras group is replaced with a freshly built instance from
                    // the form, whatever the network's protocol is, so values typed under another
                    // protocol's fields are kept too.
                    currentNetwork.updateExtras {
                        ftp = NetworkDriveExtras.FtpExtras(
                            passiveMode = ftpPassiveMode,
                            ftpsEnabled = ftpsEnabled,
                            pathEncoding = ftpPathEncoding
                        )
                        // A key is saved only when key auth is selected, so switching to another
                        // auth type clears the stored key on save.
                        sftp = NetworkDriveExtras.SftpExtras(
                            privateKey = if (sftpAuthType == NetworkDriveExtras.SFTP_AUTH_TYPE_KEY) sftpPrivateKey else "",
                            knownHosts = sftpKnownHosts
                        )
                        smb = NetworkDriveExtras.SmbExtras(
                            share = smbResolvedShare,
                            domain = smbDomain
                        )
                        // Header rows with a blank key are dropped, and for repeated keys
                        // associate keeps the last row. For example, rows (A,1), ("",2), (A,3)
                        // become {A=3}.
                        webdav = NetworkDriveExtras.WebDavExtras(
                            authType = webDavAuthType,
                            token = webDavToken,
                            tokenHeaderName = webDavTokenHeaderName,
                            tokenPrefix = webDavTokenPrefix,
                            headers = webDavHeaders
                                .filter { it.key.isNotBlank() }
                                .associate { it.key to it.value }
                        )
                        // Access key and secret are taken from the shared username and password
                        // fields, so they are stored both on the network and in the S3 extras.
                        s3 = NetworkDriveExtras.S3Extras(
                            accessKeyId = username,
                            secretAccessKey = password,
                            sessionToken = s3SessionToken,
                            bucket = s3Bucket,
                            region = s3Region,
                            forcePathStyle = s3ForcePathStyle
                        )
                    }
                }
                // Pop happens only after save returns normally; if save throws, the handler on
                // scope reports it and the screen stays open.
                scope.launch {
                    networkState.save(currentNetwork)
                    navigator.pop()
                }
            }
        }
        // Same guard pattern as save. The test uses the form's current values without persisting
        // anything through networkState.
        val handleTestClick: () -> Unit = {
            if (canTest) {
                isTesting = true
                scope.launch {
                    // Exceptions thrown while building the preview or testing are turned into a
                    // failed Result, so both thrown errors and returned failures reach the same
                    // snackbar branch.
                    val result = runCatching {
                        val previewNetwork = if (currentNetwork is NetworkShare) {
                            // A share preview needs only the parsed base URL plus the existing
                            // custom name and share code.
                            NetworkShare().apply {
                                url = shareParsedHost?.baseUrl.orEmpty()
                                customName = currentNetwork.customName
                                shareCode = currentNetwork.shareCode
                            }
                        } else {
                            currentNetwork.copy().apply {
                                // The id is set explicitly from the original, so the preview
                                // carries the same id.
                                id = currentNetwork.id
                                // Falls back to the stored name because Test is allowed with a
                                // blank name field.
                                this.name = name.ifBlank { currentNetwork.name }
                                this.host = host
                                this.username = username
                                this.password = password
                                val extras = this.extras
                                extras.ftp.passiveMode = ftpPassiveMode
                                extras.ftp.ftpsEnabled = ftpsEnabled
                                extras.ftp.pathEncoding = ftpPathEncoding
                                // The same key-or-empty rule as save, so the test matches what
                                // would be stored.
                                extras.sftp.privateKey = if (sftpAuthType == NetworkDriveExtras.SFTP_AUTH_TYPE_KEY) sftpPrivateKey else ""
                                extras.sftp.knownHosts = sftpKnownHosts
                                extras.smb.share = smbResolvedShare
                                extras.smb.domain = smbDomain
                                extras.webdav.authType = webDavAuthType
                                extras.webdav.token = webDavToken
                                extras.webdav.tokenHeaderName = webDavTokenHeaderName
                                extras.webdav.tokenPrefix = webDavTokenPrefix
                                // The same blank-key filtering and last-key-wins mapping as save.
                                extras.webdav.headers = webDavHeaders
                                    .filter { it.key.isNotBlank() }
                                    .associate { it.key to it.value }
                                extras.s3.accessKeyId = username
                                extras.s3.secretAccessKey = password
                                extras.s3.sessionToken = s3SessionToken
                                extras.s3.bucket = s3Bucket
                                extras.s3.region = s3Region
                                extras.s3.forcePathStyle = s3ForcePathStyle
                            }
                        }
                        previewNetwork.testConnection()
                    }.getOrElse { throwable ->
                        Result.failure(throwable)
                    }
                    // Cleared before showing the snackbar, because showSnackbar suspends until the
                    // snackbar is dismissed and the indicator would otherwise stay on that long.
                    isTesting = false
                    // A failure without a message falls back to the generic failed text.
                    if (result.isSuccess) {
                        snackbarHostState.showSnackbar(AppStrings.ui_connection_successful)
                    } else {
                        snackbarHostState.showSnackbar(
                            result.exceptionOrNull()?.message ?: AppStrings.ui_connection_failed
                        )
                    }
                }
            }
        }

        // Error flags are passed down to the sections. The bars only get the click handlers and
        // the testing flag.
        AppScaffold(
            topBar = {
                NetworkEditTopBar(onBackClick = { navigator.pop() })
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
            bottomBar = {
                NetworkEditBottomBar(
                    isTesting = isTesting,
                    onTestClick = handleTestClick,
                    onSaveClick = handleSaveClick
                )
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(paddingValues)
                    .padding(AppFrameworkTokens.dimens.spaceMd),
                verticalArrangement = Arrangement.spacedBy(AppFrameworkTokens.dimens.spaceMd)
            ) {
                // Shown for every protocol and gets both the standard host error and the
                // share-link error state. For share networks, only password editing is wired here
                // alongside name and host.
                NetworkCommonFormSection(
                    currentNetwork = network,
                    name = name,
                    onNameChange = { name = it },
                    nameBlank = nameBlank,
                    host = host,
                    onHostChange = { host = it },
                    hostError = hostHasError,
                    shareHasError = shareHasError,
                    shareHostErrorText = shareHostErrorText,
                    shareResolvedBaseUrl = shareResolvedBaseUrl,
                    password = password,
                    onPasswordChange = { password = it },
                    shareParsedHost = shareParsedHost
                )

                // Only the section for the stored protocol is composed. All sections edit the same
                // host and username state, so the common and protocol sections stay in sync.
                when (protocolName) {
                    "FTP" -> {
                        // The FTP section is given the combined hostHasError, which equals
                        // ftpHasError when the protocol is FTP.
                        NetworkFtpFormSection(
                            host = host,
                            onHostChange = { host = it },
                            ftpHasError = hostHasError,
                            ftpHostErrorText = ftpHostErrorText,
                            parsedHost = ftpParsedHost,
                            username = username,
                            onUsernameChange = { username = it },
                            ftpPassiveMode = ftpPassiveMode,
                            onFtpPassiveModeChange = { ftpPassiveMode = it },
                            ftpsEnabled = ftpsEnabled,
                            onFtpsEnabledChange = { ftpsEnabled = it },
                            ftpPathEncoding = ftpPathEncoding,
                            onFtpPathEncodingChange = { ftpPathEncoding = it }
                        )
                    }

                    "SFTP" -> {
                        // The key text is kept in the form while another auth type is selected;
                        // the auth type decides only what save and test use.
                        NetworkSftpFormSection(
                            host = host,
                            onHostChange = { host = it },
                            hasError = hostHasError,
                            hostErrorText = sftpHostErrorText,
                            parsedHost = sftpParsedHost,
                            username = username,
                            onUsernameChange = { username = it },
                            authType = sftpAuthType,
                            onAuthTypeChange = { sftpAuthType = it },
                            privateKey = sftpPrivateKey,
                            onPrivateKeyChange = { sftpPrivateKey = it },
                            knownHosts = sftpKnownHosts,
                            onKnownHostsChange = { sftpKnownHosts = it }
                        )
                    }

                    "SMB" -> {
                        // smbShareError is computed from the resolved share, so the field stops
                        // showing the error once a share name is either typed or parsed from the
                        // host.
                        NetworkSmbFormSection(
                            host = host,
                            onHostChange = { host = it },
                            hasError = hostHasError,
                            hostErrorText = smbHostErrorText,
                            parsedHost = smbParsedHost,
                            username = username,
                            onUsernameChange = { username = it },
                            smbShare = smbShare,
                            onSmbShareChange = { smbShare = it },
                            smbShareError = smbShareError,
                            smbShareErrorText = smbShareErrorText,
                            smbDomain = smbDomain,
                            onSmbDomainChange = { smbDomain = it }
                        )
                    }

                    "WebDav" -> {
                        // The password is passed read-only here; it is edited through the common
                        // section.
                        NetworkWebDavFormSection(
                            host = host,
                            onHostChange = { host = it },
                            hasError = hostHasError,
                            hostErrorText = webDavHostErrorText,
                            parsedHost = webDavParsedHost,
                            username = username,
                            onUsernameChange = { username = it },
                            authType = webDavAuthType,
                            onAuthTypeChange = { webDavAuthType = it },
                            password = password,
                            token = webDavToken,
                            onTokenChange = { webDavToken = it },
                            tokenHeaderName = webDavTokenHeaderName,
                            onTokenHeaderNameChange = { webDavTokenHeaderName = it },
                            tokenPrefix = webDavTokenPrefix,
                            onTokenPrefixChange = { webDavTokenPrefix = it },
                            headers = webDavHeaders,
                            onHeadersChange = { webDavHeaders = it }
                        )
                    }

                    "S3" -> {
                        // Gets the S3-specific host error plus per-field flags for access key,
                        // secret, bucket and region, matching the checks that block save and test.
                        NetworkS3FormSection(
                            host = host,
                            onHostChange = { host = it },
                            hasError = s3HasError,
                            hostErrorText = s3HostErrorText,
                            parsedEndpoint = s3ParsedEndpoint,
                            username = username,
                            onUsernameChange = { username = it },
                            usernameError = s3AccessKeyError,
                            password = password,
                            onPasswordChange = { password = it },
                            passwordError = s3SecretKeyError,
                            sessionToken = s3SessionToken,
                            onSessionTokenChange = { s3SessionToken = it },
                            bucket = s3Bucket,
                            onBucketChange = { s3Bucket = it },
                            bucketError = s3BucketError,
                            region = s3Region,
                            onRegionChange = { s3Region = it },
                            regionError = s3RegionError,
                            forcePathStyle = s3ForcePathStyle,
                            onForcePathStyleChange = { s3ForcePathStyle = it }
                        )
                    }
                }
            }
        }
    }
}
