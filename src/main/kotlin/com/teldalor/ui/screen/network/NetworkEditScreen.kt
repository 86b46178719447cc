/*
 * Shows the edit form for one stored network, or for a new one when the route has isNew set. It
 * covers share links and the FTP, SFTP, SMB, WebDav and S3 protocols, and hands NFS and the cloud
 * kinds to another screen. Content keeps one saveable state per field, seeded from the stored
 * network and its extras. On every recomposition it parses the address, derives the error flags
 * and builds formNetwork, the network the fields describe. networkFormGrid picks the form for the
 * network type or protocol and wires each field to its state through small read and write helpers.
 * Save persists formNetwork, either directly or through the storage content state, while Test
 * builds a similar network and runs a connection test.
 */
package com.teldalor.ui.screen.network

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import com.teldalor.ui.components.buttons.TestConnectionButton
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.screen.network.form.NetworkFormSwitch
import com.teldalor.ui.screen.network.form.defaultNetworkName
import com.teldalor.ui.screen.network.form.storageKind
import com.teldalor.ui.screen.network.form.toWebDavHeaderEntries
import com.teldalor.utils.parseNetworkAddress
import com.teldalor.utils.parseShareLink
import com.teldalor.utils.parseSmbAddress
import com.teldalor.utils.parseWebDavBaseUrl
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.network.FtpDriveExtras
import com.teldalor.data.main.network.FtpPathEncoding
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
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.network.form.NetworkFtpForm
import com.teldalor.ui.screen.network.form.NetworkS3Form
import com.teldalor.ui.screen.network.form.NetworkSftpForm
import com.teldalor.ui.screen.network.form.NetworkShareForm
import com.teldalor.ui.screen.network.form.NetworkSmbForm
import com.teldalor.ui.screen.network.form.NetworkStandardForm
import com.teldalor.ui.screen.network.form.NetworkWebDavForm
import com.teldalor.ui.screen.network.form.StorageContentFormState
import com.teldalor.ui.screen.network.form.StorageContentSection
import com.teldalor.ui.screen.network.form.WebDavHeaderEntry
import com.teldalor.ui.screen.network.form.rememberStorageContentFormState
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
 * Route holding the entry under edit. As a data class, its equality comes from entry and isNew,
 * and saveNetworkEntry receives this route as its screen.
 */
data class NetworkEditScreen(
    val entry: NetworkEntry,
    /** True when [NetworkAddEntryScreen] shows this form for a new storage, saved through addNetwork. */
    val isNew: Boolean = false,
) : AppScreenRoute {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // NFS and the cloud kinds have the form StorageFormState drives.
        if (entry.network.protocol == "NFS" || entry.network.protocol.storageKind() != null) return NetworkStorageFormScreen(this)
        // Only protocols this screen edits itself reach this point, so NFS and the storage kinds
        // never create any of the states below.
        val navigator = LocalAppNavigator.currentOrThrow
        // Both come from Koin. networkState is handed to the save helpers, and fileState's
        // deskType is compared with the entry when Save is clicked.
        val networkState: NetworkState = koinInject()
        val fileState: FileState = koinInject()
        val network = entry.network
        // protocolName is matched as an exact, case-sensitive string ("FTP", "SFTP", "SMB",
        // "WebDav", "S3") throughout this screen and in networkHostError. Any other value takes
        // the else branches.
        val protocolName = network.protocol
        // Separator used when the network has none of its own.
        val defaultSeparator = "/"

        // rememberSaveable is keyed by the stored value. The user's edits survive recomposition
        // and saved-state restore while the stored name stays the same, and the field resets if
        // the stored name changes. Every field below follows this pattern. The MutableState is
        // kept alongside the delegate because the grid writes through the state object.
        var nameState = rememberSaveable(network.name) { mutableStateOf(network.name) }
        var name by nameState
        var hostState = rememberSaveable(network.host) { mutableStateOf(network.host) }
        var host by hostState
        var usernameState = rememberSaveable(network.username) { mutableStateOf(network.username) }
        var username by usernameState
        var passwordState = rememberSaveable(network.password) { mutableStateOf(network.password) }
        var password by passwordState
        // The stored extras. Every save or test builds its extras by copying this value and
        // replacing only the current protocol's block.
        val currentExtras: NetworkDriveExtras = network.extras
        // Each extras-backed field starts from the protocol's extras block, or that block's
        // defaults when the entry has none.
        var passiveModeState =
            rememberSaveable(currentExtras.ftp?.passiveMode) {
                // Falls back to the default of a freshly built FtpDriveExtras, so the form and
                // that class share one default for passive mode.
                mutableStateOf(currentExtras.ftp?.passiveMode ?: FtpDriveExtras().passiveMode)
            }
        var passiveMode by passiveModeState
        var ftpsEnabledState =
            rememberSaveable(currentExtras.ftp?.ftpsEnabled) {
                // With no FTP block, FTPS starts off and, below, the path encoding starts as
                // UTF_8.
                mutableStateOf(currentExtras.ftp?.ftpsEnabled ?: false)
            }
        var ftpsEnabled by ftpsEnabledState
        var ftpPathEncodingState =
            rememberSaveable(currentExtras.ftp?.pathEncoding?.name) {
                // Keyed by the encoding's name string, so a change in the stored encoding resets
                // the picker to it.
                mutableStateOf(
                    currentExtras.ftp?.pathEncoding
                        ?: FtpPathEncoding.UTF_8
                )
            }
        var ftpPathEncoding by ftpPathEncodingState
        var sftpAuthTypeState =
            rememberSaveable(currentExtras.sftp?.privateKey.orEmpty().isNotBlank()) {
                // The auth type is not stored; it is derived from whether a non-blank private key
                // is stored. Because it is keyed by that Boolean, it resets only when the stored
                // key flips between blank and non-blank. Going from "" to a key resets it;
                // replacing one key with another does not.
                mutableStateOf(
                    if (currentExtras.sftp?.privateKey.orEmpty().isNotBlank()) {
                        SftpAuthType.PRIVATE_KEY
                    } else {
                        SftpAuthType.PASSWORD
                    }
                )
            }
        var sftpAuthType by sftpAuthTypeState
        var privateKeyState =
            rememberSaveable(currentExtras.sftp?.privateKey) {
                // A missing SFTP block or key gives an empty field, never null. The same holds for
                // every text field below that uses orEmpty.
                mutableStateOf(currentExtras.sftp?.privateKey.orEmpty())
            }
        var privateKey by privateKeyState
        var knownHostsState =
            rememberSaveable(currentExtras.sftp?.knownHosts) {
                mutableStateOf(currentExtras.sftp?.knownHosts.orEmpty())
            }
        var knownHosts by knownHostsState
        var smbShareState =
            rememberSaveable(currentExtras.smb?.share) {
                // Starts from the stored SMB share. resolvedSmbShareName later prefers a share
                // found in the host text over this field.
                mutableStateOf(currentExtras.smb?.share.orEmpty())
            }
        var smbShare by smbShareState
        var smbDomainState =
            rememberSaveable(currentExtras.smb?.domain) {
                mutableStateOf(currentExtras.smb?.domain.orEmpty())
            }
        var smbDomain by smbDomainState
        var webDavAuthTypeState =
            rememberSaveable(
                currentExtras.webDav?.authType ?: WebDavAuthType.BASIC
            ) {
                // The key already applies the BASIC fallback, so a missing WebDav block and one
                // stored as BASIC produce the same key.
                mutableStateOf(
                    currentExtras.webDav?.authType
                        ?: WebDavAuthType.BASIC
                )
            }
        var webDavAuthType by webDavAuthTypeState
        var webDavTokenState =
            rememberSaveable(currentExtras.webDav?.tokenValue) {
                mutableStateOf(
                    currentExtras.webDav?.tokenValue.orEmpty()
                )
            }
        var webDavToken by webDavTokenState
        var webDavTokenHeaderNameState =
            rememberSaveable(
                currentExtras.webDav?.tokenHeaderName
            ) {
                // Starts as "Authorization" when no header name is stored. On save, a blank entry
                // falls back to the same name.
                mutableStateOf(
                    currentExtras.webDav?.tokenHeaderName
                        ?: "Authorization"
                )
            }
        var webDavTokenHeaderName by webDavTokenHeaderNameState
        var webDavTokenPrefixState =
            rememberSaveable(
                currentExtras.webDav?.tokenPrefix
            ) {
                mutableStateOf(
                    currentExtras.webDav?.tokenPrefix.orEmpty()
                )
            }
        var webDavTokenPrefix by webDavTokenPrefixState
        // Uses plain remember rather than rememberSaveable, so the header rows are not part of the
        // saved instance state and are rebuilt from the stored custom headers whenever this state
        // is created again.
        var webDavHeadersState =
            remember(
                currentExtras.webDav?.customHeaders
            ) { mutableStateOf(
                currentExtras.webDav?.customHeaders.orEmpty().toWebDavHeaderEntries()
            ) }
        var webDavHeaders by webDavHeadersState
        var s3BucketState =
            rememberSaveable(
                currentExtras.s3?.bucket
            ) { mutableStateOf(currentExtras.s3?.bucket.orEmpty()) }
        var s3Bucket by s3BucketState
        var s3RegionState =
            rememberSaveable(
                currentExtras.s3?.region
            ) { mutableStateOf(currentExtras.s3?.region.orEmpty()) }
        var s3Region by s3RegionState
        // The S3 form edits the endpoint in the host field, so the endpoint is the host state.
        var s3EndpointState = hostState
        // Reading s3Endpoint reads the host field, so parsedS3Endpoint below is parsed again
        // whenever the host text changes.
        var s3Endpoint by s3EndpointState
        var s3SessionTokenState =
            rememberSaveable(
                currentExtras.s3?.sessionToken
            ) { mutableStateOf(currentExtras.s3?.sessionToken.orEmpty()) }
        var s3SessionToken by s3SessionTokenState
        var s3ForcePathStyleState =
            rememberSaveable(
                currentExtras.s3?.forcePathStyle
            ) { mutableStateOf(currentExtras.s3?.forcePathStyle ?: false) }
        var s3ForcePathStyle by s3ForcePathStyleState
        // Plain remember, so a restore starts it as false. handleTestClick ignores clicks while it
        // is true, and runNetworkTest receives the state object itself.
        var isTestingState = remember { mutableStateOf(false) }
        // Only a new storage asks whether to save it in the database or keep it while the app runs.
        val saveToDatabaseState = rememberSaveable { mutableStateOf(true) }
        var isTesting by isTestingState
        // Save and Test launch their coroutines in this scope, so both are cancelled when Content
        // leaves the composition.
        val scope: CoroutineScope = rememberCoroutineScope()
        // Remembered so the same host instance is kept across recompositions. runNetworkTest
        // receives it along with the network to test.
        val snackbarHostState = remember { SnackbarHostState() }

        // Parsed only when the stored network is a share; otherwise it stays null. Keyed by host,
        // so every edit of the address parses it again.
        val parsedShare: ShareNetworkLink? =
            remember(host, network) {
                if (network is NetworkShare) parseShareLink(host) else null
            }
        // Parsed for every protocol, with 443 passed as defaultPort, but only the S3 paths read
        // it. It is keyed by protocolName and s3Endpoint, which is the host text.
        val parsedS3Endpoint: WebDavBaseUrl? =
            remember(protocolName, s3Endpoint) {
                parseWebDavBaseUrl(host = s3Endpoint, defaultPort = "443")
            }
        // Each parsed host is non-null only for its own protocol and only while the host text
        // parses. The forms show its displayAddress, and the save and test paths use its
        // normalizedHost.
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
                    parseSmbAddress(host, 445)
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
        // Only a share needs a name. A standard network with a blank name gets defaultNetworkName
        // when it is built.
        val nameError = name.trim().isEmpty() && network is NetworkShare
        // Worked case: FTP with host "  " trims to empty, so the error is set without parsing. SMB
        // has no blank check and relies on parseSmbAddress returning null.
        val hostError = networkHostError(protocolName, host)
        // A share name found in the host text wins. Otherwise the share field is used, which starts
        // from the share stored in the SMB extras, so a host without a share path still saves.
        val resolvedSmbShareName = parsedSmbHost?.share ?: smbShare.trim()
        // For SMB this checks only the share. The SMB address rule reaches canSave through
        // hostError, not through this value.
        val canSaveStandard = networkCanSaveStandard(protocolName, host, resolvedSmbShareName)
        // S3 also needs its key pair, bucket and region.
        val s3AccessKeyError = protocolName == "S3" && username.isBlank()
        val s3SecretKeyError = protocolName == "S3" && password.isBlank()
        val s3BucketError = protocolName == "S3" && s3Bucket.isBlank()
        val s3RegionError = protocolName == "S3" && s3Region.isBlank()
        // Each flag is false for every other protocol, so s3FieldsError only blocks S3. The
        // separate flags mark their own fields in the S3 form.
        val s3FieldsError = s3AccessKeyError || s3SecretKeyError || s3BucketError || s3RegionError
        // Worked case: S3 with a parsed endpoint, both keys and a bucket but a blank region sets
        // s3RegionError. canSave is then false, Save does nothing, and its button is drawn in
        // surfaceVariant.
        val canSave = !nameError && !hostError && !s3FieldsError && (if (network is NetworkShare) parsedShare != null else canSaveStandard)
        // Unlike canSave, this ignores nameError, hostError and the S3 field flags. A test with a
        // blank name runs under a temporary name instead.
        val canTest =
            when {
                network is NetworkShare ->
                    parsedShare != null
                else ->
                    canSaveStandard
            }

        // Builds the edited network from the form and saves it.
        // The network the form describes now; null while a field does not parse. The vault section is
        // built from it, and Save stores it.
            val formNetwork: Network? = run formNetwork@{
                // The formNetwork label on run makes return@formNetwork leave only this block,
                // which sets formNetwork to null. The value is rebuilt from the current fields on
                // every recomposition.
                if (network is NetworkShare) {
                    if (nameError) {
                        return@formNetwork null
                    }
                    parsedShare
                        ?: return@formNetwork null
                    // After the elvis return, parsedShare is smart-cast to non-null. A typed
                    // password wins when it is not blank after trimming; otherwise the link's own
                    // password is used, or "" when the link has none. A blank stored path
                    // separator becomes "/", and pinned is kept.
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
                    // Stops here for WebDav, S3, FTP, SFTP and HttpDirectory addresses that fail
                    // their rule, for SMB without a share, and for any other protocol, because
                    // networkCanSaveStandard is false for all of them.
                    if (!canSaveStandard) {
                        return@formNetwork null
                    }
                    // copy replaces only this protocol's block, so every other field of the stored
                    // extras is carried over. WebDav keeps the token value and prefix untrimmed
                    // and turns a blank header name into "Authorization". S3 trims its texts and
                    // needs the endpoint to parse. SMB stores the resolved share and the trimmed
                    // domain. Other protocols keep the stored extras as they are.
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
                                            endpoint = parsedS3Endpoint?.normalizedBaseUrl ?: return@formNetwork null,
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
                    // A blank name becomes defaultNetworkName of the protocol and the raw host
                    // text. The host is the normalized form wherever parsing succeeded: WebDav and
                    // S3 must parse or formNetwork is null, while FTP, SMB and SFTP fall back to
                    // the trimmed text. The username is trimmed; the password is not.
                    Network(
                        name = name.trim().ifBlank { defaultNetworkName(protocolName, host) },
                        pathSeparator = (network.pathSeparator.ifBlank { defaultSeparator }),
                        protocol = network.protocol,
                        host =
                            when (protocolName) {
                                "WebDav" ->
                                    parsedWebDavHost?.normalizedBaseUrl
                                        ?: return@formNetwork null
                                "S3" ->
                                    parsedS3Endpoint?.normalizedBaseUrl ?: return@formNetwork null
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
                                // For SFTP, the saved password depends on the chosen auth type
                                // through selectedPassword, just as the private key above goes
                                // through selectedPrivateKey.
                                selectedPassword(
                                    sftpAuthType,
                                    password
                                )
                            } else {
                                // Every other protocol keeps the password exactly as typed, spaces
                                // included. For S3 this is the secret access key.
                                password
                            },
                        pinned = network.pinned,
                        extras = updatedExtras
                    )
                }
            }
        // Receives the network the form describes right now, which may be null, and the stored
        // network only when editing an existing entry. For a new storage the third argument is
        // null.
        val contentState = rememberStorageContentFormState(protocolName, formNetwork, entry.network.takeUnless { isNew })

        // This check is needed because the Save button stays clickable when canSave is false; only
        // its color changes.
        val handleSaveClick: () -> Unit = handleSaveClick@{
            if (!canSave) {
                return@handleSaveClick
            }
            // The elvis return also gives the coroutine below a non-null network, captured as it
            // was at the moment of the click.
            val updatedNetwork = formNetwork ?: return@handleSaveClick
            // Compared by identity, so only the exact Network instance the file state holds counts
            // as current. It is read at click time, before the coroutine starts.
            val isEditingCurrent =
                fileState.deskType.value === entry.network
            // Runs in the screen's scope. For a vault protocol, an IllegalStateException from
            // contentState.save is caught so the coroutine ends without it; any other exception is
            // not caught here.
            scope.launch {
                // persist picks the save path. A new share or network goes to the save-and-pop
                // helpers together with the database switch state. An existing entry goes to
                // saveNetworkEntry with this route and whether it is the current one.
                val persist: suspend (Network) -> Unit = { updated ->
                if (isNew) {
                    if (updated is NetworkShare) saveShareNetworkAndPop(networkState, updated, navigator, saveToDatabaseState)
                    else saveNetworkAndPop(networkState, updated, navigator, saveToDatabaseState)
                } else saveNetworkEntry(
                    networkState = networkState,
                    screen = this@NetworkEditScreen,
                    updated = updated,
                    isCurrent = isEditingCurrent,
                    fileState = fileState,
                    navigator = navigator
                )
                }
                // A vault protocol saves through its content state, which sets up, unlocks or
                // enables the vault and stores extras.contentEncryption; its failures show in the
                // vault section.
                if (!contentState.supportedProtocol) persist(updatedNetwork)
                else try { contentState.save(updatedNetwork, persist) } catch (_: IllegalStateException) {}
            }
        }

        // Builds a network from the form, falling back to a temporary name, and tries to connect with it.
        val handleTestClick: () -> Unit = handleTestClick@{
            // Does nothing while a test is already running or while canTest is false.
            if (canTest && !isTesting) {
                // Mirrors formNetwork with two differences: a blank name becomes the temporary
                // connection label rather than defaultNetworkName, and a share is not checked for
                // a name. A field that fails to parse ends the click without running a test.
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
                            username = username.trim(),
                            pinned = network.pinned
                        )
                    } else {
                        // Builds the same extras formNetwork builds for each protocol. A field
                        // added to one protocol's extras has to be added in both places so that
                        // saving and testing treat it alike.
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
                        // Host and password follow the same rules as formNetwork: WebDav and S3
                        // must parse, FTP, SMB and SFTP fall back to the trimmed text, and SFTP
                        // chooses its password by auth type.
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
                // The test runs in the screen's scope, so it is cancelled if the screen leaves the
                // composition. runNetworkTest receives the content state and isTestingState
                // itself, not just its current value.
                scope.launch {
                    runNetworkTest(
                        testNetwork = testNetwork,
                        content = contentState,
                        snackbarHostState = snackbarHostState,
                        isTesting = isTestingState
                    )
                }
            }
        }

        // Error texts of the address fields: a blank address reports "cannot be empty" before
        // "invalid", as a blank address also fails to parse.
        val hostErrorText = when {
            // S3 gets its own blank message because its field holds the endpoint; every other
            // protocol shares the link-address message.
            host.isBlank() -> if (protocolName == "S3") AppStrings.ui_endpoint_cannot_empty else AppStrings.ui_link_address_cannot_empty
            // Only reached for a non-blank address, so the invalid message never appears on a
            // blank field.
            hostError -> AppStrings.ui_link_address_invalid
            else -> ""
        }
        // Worked case: SMB host text that yields no share, combined with a blank share field,
        // gives an empty resolved share, so the share field shows the message asking for a share
        // name.
        val smbShareError = protocolName == "SMB" && resolvedSmbShareName.isBlank()

        // Hosts the title, the database switch for new storages, the snackbar host, and the Test
        // and Save buttons, with the form grid filling the content area.
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (isNew) "${AppStrings.ui_add} $protocolName" else AppStrings.ui_edit) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            // Back pops the route without saving anything.
                            Icon(Icons.AutoMirrored.Default.ArrowBack, null)
                        }
                    },
                )
            },
            bottomBar = {
                if (isNew) {
                    // Shown only for a new storage. The switch writes saveToDatabaseState, which
                    // the save helpers receive when persisting.
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        NetworkFormSwitch(
                            label = AppStrings.ui_network_save_to_database,
                            checked = saveToDatabaseState.value,
                            onCheckedChange = { saveToDatabaseState.value = it },
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // handleTestClick itself ignores clicks while a test runs or while canTest is
                    // false.
                    TestConnectionButton(isTesting = isTesting, onClick = handleTestClick)
                    // containerColor is the only visible sign of canSave. The button accepts
                    // clicks either way, and handleSaveClick returns early when saving is not
                    // allowed.
                    ExtendedFloatingActionButton(
                        text = { Text(AppStrings.ui_save) },
                        icon = { Icon(Icons.Default.Check, null) },
                        onClick = handleSaveClick,
                        containerColor = if (canSave) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant,
                    )
                }
            },
        ) { padding ->
            EditFormGrid(
                network = network,
                nameState = nameState,
                nameError = nameError,
                hostState = hostState,
                shareError = hostError,
                shareErrorMessage = hostErrorText,
                resolvedBaseUrl = parsedShare?.baseUrl.orEmpty(),
                passwordState = passwordState,
                parsedShare = parsedShare,
                protocolName = protocolName,
                hostError = hostError,
                ftpHostErrorMessage = hostErrorText,
                ftpParsedHost = parsedFtpHost,
                usernameState = usernameState,
                passiveModeState = passiveModeState,
                ftpsEnabledState = ftpsEnabledState,
                ftpPathEncodingState = ftpPathEncodingState,
                sftpHostErrorMessage = hostErrorText,
                sftpParsedHost = parsedSftpHost,
                sftpAuthTypeState = sftpAuthTypeState,
                privateKeyState = privateKeyState,
                knownHostsState = knownHostsState,
                smbHostErrorMessage = hostErrorText,
                smbParsedHost = parsedSmbHost,
                smbShareState = smbShareState,
                smbShareError = smbShareError,
                smbShareErrorMessage = AppStrings.ui_please_enter_share_name_include_share_name_link_address,
                smbDomainState = smbDomainState,
                webDavHostErrorMessage = hostErrorText,
                webDavParsedHost = parsedWebDavHost,
                webDavAuthTypeState = webDavAuthTypeState,
                webDavTokenState = webDavTokenState,
                webDavTokenHeaderNameState = webDavTokenHeaderNameState,
                webDavTokenPrefixState = webDavTokenPrefixState,
                webDavHeadersState = webDavHeadersState,
                s3HostError = hostError,
                s3HostErrorMessage = hostErrorText,
                s3ParsedEndpoint = parsedS3Endpoint,
                s3AccessKeyError = s3AccessKeyError,
                s3SecretKeyError = s3SecretKeyError,
                s3SessionTokenState = s3SessionTokenState,
                s3BucketState = s3BucketState,
                s3BucketError = s3BucketError,
                s3RegionState = s3RegionState,
                s3RegionError = s3RegionError,
                s3ForcePathStyleState = s3ForcePathStyleState,
                contentState = contentState,
                padding = padding,
            )
        }

    }


    /**
     * Replaces the entry at index with a copy carrying the new name, then writes a new list so the
     * state receives a changed value. Precondition: index lies within the list.
     */
    private fun webDavHeaderNameChanged(webDavHeadersState: MutableState<List<WebDavHeaderEntry>>, index: Int, value: String) {
        val updated = readWebDavHeaders(webDavHeadersState).toMutableList()
        updated[index] = updated[index].copy(name = value)
        writeWebDavHeaders(webDavHeadersState, updated)
    }
    /**
     * Same as the name change, but for the header value at index, under the same index
     * precondition.
     */
    private fun webDavHeaderValueChanged(webDavHeadersState: MutableState<List<WebDavHeaderEntry>>, index: Int, value: String) {
        val updated = readWebDavHeaders(webDavHeadersState).toMutableList()
        updated[index] = updated[index].copy(value = value)
        writeWebDavHeaders(webDavHeadersState, updated)
    }
    /**
     * An out-of-range index is ignored. Otherwise every entry except the one at index is kept, in
     * its original order.
     */
    private fun webDavHeaderRemoved(webDavHeadersState: MutableState<List<WebDavHeaderEntry>>, index: Int) {
        if (index !in readWebDavHeaders(webDavHeadersState).indices) return
        writeWebDavHeaders(webDavHeadersState, readWebDavHeaders(webDavHeadersState).filterIndexed { currentIndex, _ -> currentIndex != index })
    }

    /**
     * The S3 and standard handlers go through the shared write helpers, so every form writes the
     * name, host, username and password states the same way.
     */
    private fun s3NameChanged(nameState: MutableState<String>, value: String) = writeName(nameState, value)
    private fun s3HostChanged(hostState: MutableState<String>, value: String) = writeHost(hostState, value)
    private fun s3UsernameChanged(usernameState: MutableState<String>, value: String) = writeUsername(usernameState, value)
    private fun s3PasswordChanged(passwordState: MutableState<String>, value: String) = writePassword(passwordState, value)
    private fun s3SessionTokenChanged(s3SessionTokenState: MutableState<String>, value: String) = writeS3SessionToken(s3SessionTokenState, value)
    private fun s3BucketChanged(s3BucketState: MutableState<String>, value: String) = writeS3Bucket(s3BucketState, value)
    private fun s3RegionChanged(s3RegionState: MutableState<String>, value: String) = writeS3Region(s3RegionState, value)
    private fun s3ForcePathStyleChanged(s3ForcePathStyleState: MutableState<Boolean>, value: Boolean) =
        writeS3ForcePathStyle(s3ForcePathStyleState, value)

    private fun standardNameChanged(nameState: MutableState<String>, value: String) = writeName(nameState, value)
    private fun standardHostChanged(hostState: MutableState<String>, value: String) = writeHost(hostState, value)
    private fun standardUsernameChanged(usernameState: MutableState<String>, value: String) = writeUsername(usernameState, value)
    private fun standardPasswordChanged(passwordState: MutableState<String>, value: String) = writePassword(passwordState, value)


    // The form state is read and written only through these, one per field, so each grid item
    // names the field it shows.
    private fun <T> ftpHostChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> ftpNameChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> ftpPassiveModeChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> ftpPasswordChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> ftpPathEncodingChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> ftpUsernameChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> ftpsEnabledChanged(state: MutableState<T>, value: T) { state.value = value }
    /**
     * The read helpers return state.value unchanged. networkFormGrid calls them while it builds
     * its items.
     */
    private fun <T> readFtpPathEncoding(state: MutableState<T>): T = state.value
    private fun <T> readFtpsEnabled(state: MutableState<T>): T = state.value
    private fun <T> readHost(state: MutableState<T>): T = state.value
    private fun <T> readKnownHosts(state: MutableState<T>): T = state.value
    private fun <T> readName(state: MutableState<T>): T = state.value
    private fun <T> readPassiveMode(state: MutableState<T>): T = state.value
    private fun <T> readPassword(state: MutableState<T>): T = state.value
    private fun <T> readPrivateKey(state: MutableState<T>): T = state.value
    private fun <T> readS3Bucket(state: MutableState<T>): T = state.value
    private fun <T> readS3ForcePathStyle(state: MutableState<T>): T = state.value
    private fun <T> readS3Region(state: MutableState<T>): T = state.value
    private fun <T> readS3SessionToken(state: MutableState<T>): T = state.value
    private fun <T> readSftpAuthType(state: MutableState<T>): T = state.value
    private fun <T> readSmbDomain(state: MutableState<T>): T = state.value
    private fun <T> readSmbShare(state: MutableState<T>): T = state.value
    private fun <T> readUsername(state: MutableState<T>): T = state.value
    private fun <T> readWebDavAuthType(state: MutableState<T>): T = state.value
    private fun <T> readWebDavHeaders(state: MutableState<T>): T = state.value
    private fun <T> readWebDavToken(state: MutableState<T>): T = state.value
    private fun <T> readWebDavTokenHeaderName(state: MutableState<T>): T = state.value
    private fun <T> readWebDavTokenPrefix(state: MutableState<T>): T = state.value
    /**
     * Changing the SFTP auth type only switches this state. selectedPassword and
     * selectedPrivateKey decide which credential is saved when the network is built.
     */
    private fun <T> sftpAuthTypeChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> sftpHostChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> sftpKnownHostsChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> sftpNameChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> sftpPasswordChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> sftpPrivateKeyChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> sftpUsernameChanged(state: MutableState<T>, value: T) { state.value = value }
    /**
     * The share form writes the same name, host and password states as the other forms, so what is
     * typed there is what formNetwork reads.
     */
    private fun <T> shareHostChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> shareNameChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> sharePasswordChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> smbDomainChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> smbHostChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> smbNameChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> smbPasswordChanged(state: MutableState<T>, value: T) { state.value = value }
    /**
     * Edits here change smbShare, which resolvedSmbShareName uses only when the host text yields
     * no share.
     */
    private fun <T> smbShareChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> smbUsernameChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> webDavAuthTypeChanged(state: MutableState<T>, value: T) { state.value = value }
    /**
     * The WebDav host text is the shared host state; parsedWebDavHost is parsed from it again on
     * the next recomposition.
     */
    private fun <T> webDavHostChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> webDavNameChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> webDavPasswordChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> webDavTokenChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> webDavTokenHeaderNameChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> webDavTokenPrefixChanged(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> webDavUsernameChanged(state: MutableState<T>, value: T) { state.value = value }
    /**
     * The write helpers serve the delegating S3 and standard handlers and the WebDav header edits.
     */
    private fun <T> writeHost(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> writeName(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> writePassword(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> writeS3Bucket(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> writeS3ForcePathStyle(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> writeS3Region(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> writeS3SessionToken(state: MutableState<T>, value: T) { state.value = value }
    private fun <T> writeUsername(state: MutableState<T>, value: T) { state.value = value }
    /**
     * Used by the header edits and by onAddHeader, each time with a newly built list.
     */
    private fun <T> writeWebDavHeaders(state: MutableState<T>, value: T) { state.value = value }

    // Lays out the form that matches the network type or protocol.
    private fun LazyGridScope.networkFormGrid(
        network: Network?,
        nameError: Boolean,
        shareError: Boolean,
        shareErrorMessage: String,
        resolvedBaseUrl: String,
        parsedShare: ShareNetworkLink?,
        protocolName: String,
        hostError: Boolean,
        ftpHostErrorMessage: String,
        ftpParsedHost: NetworkAddress?,
        sftpHostErrorMessage: String,
        sftpParsedHost: NetworkAddress?,
        smbHostErrorMessage: String,
        smbParsedHost: SmbNetworkAddress?,
        smbShareError: Boolean,
        smbShareErrorMessage: String,
        webDavHostErrorMessage: String,
        webDavParsedHost: WebDavBaseUrl?,
        s3HostError: Boolean,
        s3HostErrorMessage: String,
        s3ParsedEndpoint: WebDavBaseUrl?,
        s3AccessKeyError: Boolean,
        s3SecretKeyError: Boolean,
        s3BucketError: Boolean,
        s3RegionError: Boolean,
        nameState: MutableState<String>,
        hostState: MutableState<String>,
        passwordState: MutableState<String>,
        usernameState: MutableState<String>,
        passiveModeState: MutableState<Boolean>,
        ftpsEnabledState: MutableState<Boolean>,
        ftpPathEncodingState: MutableState<FtpPathEncoding>,
        sftpAuthTypeState: MutableState<SftpAuthType>,
        privateKeyState: MutableState<String>,
        knownHostsState: MutableState<String>,
        smbShareState: MutableState<String>,
        smbDomainState: MutableState<String>,
        webDavAuthTypeState: MutableState<WebDavAuthType>,
        webDavTokenState: MutableState<String>,
        webDavTokenHeaderNameState: MutableState<String>,
        webDavTokenPrefixState: MutableState<String>,
        webDavHeadersState: MutableState<List<WebDavHeaderEntry>>,
        s3SessionTokenState: MutableState<String>,
        s3BucketState: MutableState<String>,
        s3RegionState: MutableState<String>,
        s3ForcePathStyleState: MutableState<Boolean>,
    ) {
        // A share is matched by type before any protocol string, so it always gets the share form.
        // The other branches match protocolName exactly, and any other protocol, HttpDirectory
        // included, gets the standard form, which receives no address error text.
        when {
            // showNameHint is false here. The share's address error flag and message are hostError
            // and hostErrorText, passed in under their share names.
            network is NetworkShare -> NetworkShareForm(
                name = readName(nameState),
                onNameChange = { shareNameChanged(nameState, it) },
                nameError = nameError,
                showNameHint = false,
                address = readHost(hostState),
                onAddressChange = { shareHostChanged(hostState, it) },
                addressError = shareError,
                addressErrorMessage = shareErrorMessage,
                resolvedBaseUrl = resolvedBaseUrl,
                password = readPassword(passwordState),
                onPasswordChange = { sharePasswordChanged(passwordState, it) },
                passwordLabel = AppStrings.ui_access_password,
                parsedShare = parsedShare,
            )
            // resolvedBaseUrl shows the parsed displayAddress, or nothing while the host does not
            // parse; the SFTP, SMB and WebDav forms below do the same.
            protocolName == "FTP" -> NetworkFtpForm(
                name = readName(nameState),
                onNameChange = { ftpNameChanged(nameState, it) },
                host = readHost(hostState),
                onHostChange = { ftpHostChanged(hostState, it) },
                hostError = hostError,
                hostErrorMessage = ftpHostErrorMessage,
                resolvedBaseUrl = ftpParsedHost?.displayAddress.orEmpty(),
                username = readUsername(usernameState),
                onUsernameChange = { ftpUsernameChanged(usernameState, it) },
                password = readPassword(passwordState),
                onPasswordChange = { ftpPasswordChanged(passwordState, it) },
                passiveMode = readPassiveMode(passiveModeState),
                onPassiveModeChange = { ftpPassiveModeChanged(passiveModeState, it) },
                ftpsEnabled = readFtpsEnabled(ftpsEnabledState),
                onFtpsEnabledChange = { ftpsEnabledChanged(ftpsEnabledState, it) },
                pathEncoding = readFtpPathEncoding(ftpPathEncodingState),
                onPathEncodingChange = { ftpPathEncodingChanged(ftpPathEncodingState, it) },
            )
            // Password and private key keep separate states, so switching the auth type clears
            // neither; the choice between them happens when the network is built.
            protocolName == "SFTP" -> NetworkSftpForm(
                name = readName(nameState),
                onNameChange = { sftpNameChanged(nameState, it) },
                host = readHost(hostState),
                onHostChange = { sftpHostChanged(hostState, it) },
                hostError = hostError,
                hostErrorMessage = sftpHostErrorMessage,
                resolvedBaseUrl = sftpParsedHost?.displayAddress.orEmpty(),
                authType = readSftpAuthType(sftpAuthTypeState),
                onAuthTypeChange = { sftpAuthTypeChanged(sftpAuthTypeState, it) },
                username = readUsername(usernameState),
                onUsernameChange = { sftpUsernameChanged(usernameState, it) },
                password = readPassword(passwordState),
                onPasswordChange = { sftpPasswordChanged(passwordState, it) },
                privateKey = readPrivateKey(privateKeyState),
                onPrivateKeyChange = { sftpPrivateKeyChanged(privateKeyState, it) },
                knownHosts = readKnownHosts(knownHostsState),
                onKnownHostsChange = { sftpKnownHostsChanged(knownHostsState, it) },
            )
            // shareName edits the share field, while resolvedShareName shows the share parsed from
            // the host text, which takes precedence when present.
            protocolName == "SMB" -> NetworkSmbForm(
                name = readName(nameState),
                onNameChange = { smbNameChanged(nameState, it) },
                host = readHost(hostState),
                onHostChange = { smbHostChanged(hostState, it) },
                hostError = hostError,
                hostErrorMessage = smbHostErrorMessage,
                resolvedBaseUrl = smbParsedHost?.displayAddress.orEmpty(),
                username = readUsername(usernameState),
                onUsernameChange = { smbUsernameChanged(usernameState, it) },
                password = readPassword(passwordState),
                onPasswordChange = { smbPasswordChanged(passwordState, it) },
                shareName = readSmbShare(smbShareState),
                onShareNameChange = { smbShareChanged(smbShareState, it) },
                shareNameError = smbShareError,
                shareNameErrorMessage = smbShareErrorMessage,
                resolvedShareName = smbParsedHost?.share.orEmpty(),
                domain = readSmbDomain(smbDomainState),
                onDomainChange = { smbDomainChanged(smbDomainState, it) },
            )
            // onAddHeader appends an empty row, and toHeaderMap skips that row until its name is
            // filled in.
            protocolName == "WebDav" -> NetworkWebDavForm(
                name = readName(nameState),
                onNameChange = { webDavNameChanged(nameState, it) },
                host = readHost(hostState),
                onHostChange = { webDavHostChanged(hostState, it) },
                hostError = hostError,
                hostErrorMessage = webDavHostErrorMessage,
                resolvedBaseUrl = webDavParsedHost?.displayAddress.orEmpty(),
                authType = readWebDavAuthType(webDavAuthTypeState),
                onAuthTypeChange = { webDavAuthTypeChanged(webDavAuthTypeState, it) },
                username = readUsername(usernameState),
                onUsernameChange = { webDavUsernameChanged(usernameState, it) },
                password = readPassword(passwordState),
                onPasswordChange = { webDavPasswordChanged(passwordState, it) },
                token = readWebDavToken(webDavTokenState),
                onTokenChange = { webDavTokenChanged(webDavTokenState, it) },
                tokenHeaderName = readWebDavTokenHeaderName(webDavTokenHeaderNameState),
                onTokenHeaderNameChange = { webDavTokenHeaderNameChanged(webDavTokenHeaderNameState, it) },
                tokenPrefix = readWebDavTokenPrefix(webDavTokenPrefixState),
                onTokenPrefixChange = { webDavTokenPrefixChanged(webDavTokenPrefixState, it) },
                headers = readWebDavHeaders(webDavHeadersState),
                onHeaderNameChange = { index, value -> webDavHeaderNameChanged(webDavHeadersState, index, value) },
                onHeaderValueChange = { index, value -> webDavHeaderValueChanged(webDavHeadersState, index, value) },
                onAddHeader = { writeWebDavHeaders(webDavHeadersState, readWebDavHeaders(webDavHeadersState) + WebDavHeaderEntry("", "")) },
                onRemoveHeader = { index -> webDavHeaderRemoved(webDavHeadersState, index) },
            )
            // The endpoint, access key and secret key edit the host, username and password states,
            // so the shared network fields carry the S3 credentials.
            protocolName == "S3" -> NetworkS3Form(
                name = readName(nameState),
                onNameChange = { s3NameChanged(nameState, it) },
                endpoint = readHost(hostState),
                onEndpointChange = { s3HostChanged(hostState, it) },
                endpointError = s3HostError,
                endpointErrorMessage = s3HostErrorMessage,
                resolvedEndpoint = s3ParsedEndpoint?.displayAddress.orEmpty(),
                accessKeyId = readUsername(usernameState),
                onAccessKeyIdChange = { s3UsernameChanged(usernameState, it) },
                accessKeyIdError = s3AccessKeyError,
                secretAccessKey = readPassword(passwordState),
                onSecretAccessKeyChange = { s3PasswordChanged(passwordState, it) },
                secretAccessKeyError = s3SecretKeyError,
                sessionToken = readS3SessionToken(s3SessionTokenState),
                onSessionTokenChange = { s3SessionTokenChanged(s3SessionTokenState, it) },
                bucket = readS3Bucket(s3BucketState),
                onBucketChange = { s3BucketChanged(s3BucketState, it) },
                bucketError = s3BucketError,
                region = readS3Region(s3RegionState),
                onRegionChange = { s3RegionChanged(s3RegionState, it) },
                regionError = s3RegionError,
                forcePathStyle = readS3ForcePathStyle(s3ForcePathStyleState),
                onForcePathStyleChange = { s3ForcePathStyleChanged(s3ForcePathStyleState, it) },
            )
            else -> NetworkStandardForm(
                name = readName(nameState),
                onNameChange = { standardNameChanged(nameState, it) },
                host = readHost(hostState),
                onHostChange = { standardHostChanged(hostState, it) },
                hostError = hostError,
                protocol = protocolName,
                username = readUsername(usernameState),
                onUsernameChange = { standardUsernameChanged(usernameState, it) },
                password = readPassword(passwordState),
                onPasswordChange = { standardPasswordChanged(passwordState, it) },
            )
        }
    }


    // Lays out the edit form as a grid inside the scaffold padding; the grid items are built by editFormItems.
    @Composable
    private fun EditFormGrid(
        network: Network,
        nameState: MutableState<String>,
        nameError: Boolean,
        hostState: MutableState<String>,
        shareError: Boolean,
        shareErrorMessage: String,
        resolvedBaseUrl: String,
        passwordState: MutableState<String>,
        parsedShare: ShareNetworkLink?,
        protocolName: String,
        hostError: Boolean,
        ftpHostErrorMessage: String,
        ftpParsedHost: NetworkAddress?,
        usernameState: MutableState<String>,
        passiveModeState: MutableState<Boolean>,
        ftpsEnabledState: MutableState<Boolean>,
        ftpPathEncodingState: MutableState<FtpPathEncoding>,
        sftpHostErrorMessage: String,
        sftpParsedHost: NetworkAddress?,
        sftpAuthTypeState: MutableState<SftpAuthType>,
        privateKeyState: MutableState<String>,
        knownHostsState: MutableState<String>,
        smbHostErrorMessage: String,
        smbParsedHost: SmbNetworkAddress?,
        smbShareState: MutableState<String>,
        smbShareError: Boolean,
        smbShareErrorMessage: String,
        smbDomainState: MutableState<String>,
        webDavHostErrorMessage: String,
        webDavParsedHost: WebDavBaseUrl?,
        webDavAuthTypeState: MutableState<WebDavAuthType>,
        webDavTokenState: MutableState<String>,
        webDavTokenHeaderNameState: MutableState<String>,
        webDavTokenPrefixState: MutableState<String>,
        webDavHeadersState: MutableState<List<WebDavHeaderEntry>>,
        s3HostError: Boolean,
        s3HostErrorMessage: String,
        s3ParsedEndpoint: WebDavBaseUrl?,
        s3AccessKeyError: Boolean,
        s3SecretKeyError: Boolean,
        s3SessionTokenState: MutableState<String>,
        s3BucketState: MutableState<String>,
        s3BucketError: Boolean,
        s3RegionState: MutableState<String>,
        s3RegionError: Boolean,
        s3ForcePathStyleState: MutableState<Boolean>,
        contentState: StorageContentFormState,
        padding: PaddingValues,
    ) {
        // The scaffold padding is applied first, and the grid then adds its own side and bottom
        // margins on top of it.
        val modifier = Modifier.fillMaxSize().padding(padding)
        val gridModifier = modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
        GridList(
            modifier = gridModifier,
            fabPadding = gridListFabPadding,
            horizontalSpacing = 16.dp,
            verticalSpacing = 16.dp,
        ) {
            // Arguments are positional, so their order must match networkFormGrid exactly: the
            // values and error flags first, then the editable states. Several
            // neighbours share a type (Boolean, String?, MutableState<String>), so swapping two
            // would still compile but wire a field to the wrong state.
            networkFormGrid(
                network, nameError, shareError, shareErrorMessage, resolvedBaseUrl,
                parsedShare, protocolName, hostError, ftpHostErrorMessage, ftpParsedHost,
                sftpHostErrorMessage, sftpParsedHost, smbHostErrorMessage, smbParsedHost,
                smbShareError, smbShareErrorMessage, webDavHostErrorMessage, webDavParsedHost,
                s3HostError, s3HostErrorMessage, s3ParsedEndpoint, s3AccessKeyError,
                s3SecretKeyError, s3BucketError, s3RegionError,
                nameState, hostState, passwordState, usernameState, passiveModeState,
                ftpsEnabledState, ftpPathEncodingState, sftpAuthTypeState, privateKeyState,
                knownHostsState, smbShareState, smbDomainState, webDavAuthTypeState,
                webDavTokenState, webDavTokenHeaderNameState, webDavTokenPrefixState,
                webDavHeadersState, s3SessionTokenState, s3BucketState, s3RegionState,
                s3ForcePathStyleState,
            )
            // The storage content section spans a full row after the protocol form, whichever
            // protocol form this screen shows.
            item(span = { GridItemSpan(maxLineSpan) }) { StorageContentSection(contentState) }
        }
    }
}

/**
 * The address rule of each protocol's form: whether [host] (for S3 the endpoint) is unusable. SMB
 * has no blank check of its own; an unusable SMB address does not parse.
 */
internal fun networkHostError(protocolName: String, host: String): Boolean =
            when (protocolName) {
                "FTP" ->
                    host.trim().isEmpty() || parseNetworkAddress(host, 21) == null
                "SMB" ->
                    parseSmbAddress(host, 445) == null
                "WebDav", "HttpDirectory" ->
                    host.trim().isEmpty() || parseWebDavBaseUrl(host, defaultPort = "443") == null
                "S3" ->
                    host.trim().isEmpty() ||
                        parseWebDavBaseUrl(host = host, defaultPort = "443") == null
                "SFTP" ->
                    host.trim().isEmpty() || parseNetworkAddress(host, 22) == null
                else ->
                    host.trim().isEmpty()
            }

/**
 * Whether a storage of [protocolName] (not a share link) may be saved and tested: its address
 * parses, and SMB has a share ([resolvedSmbShareName]). An unknown protocol never may.
 */
internal fun networkCanSaveStandard(protocolName: String, host: String, resolvedSmbShareName: String): Boolean =
            when (protocolName) {
                "SMB" ->
                    resolvedSmbShareName.isNotBlank()
                "WebDav", "S3", "FTP", "SFTP", "HttpDirectory" ->
                    !networkHostError(protocolName, host)
                else ->
                    false
            }
