package com.teldalor.ui.screen.network

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import com.teldalor.data.main.network.FtpPathEncoding
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkShare
import com.teldalor.data.main.network.WebDavAuthType
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.network.form.NetworkFtpForm
import com.teldalor.ui.screen.network.form.NetworkS3Form
import com.teldalor.ui.screen.network.form.NetworkSftpForm
import com.teldalor.ui.screen.network.form.NetworkShareForm
import com.teldalor.ui.screen.network.form.NetworkSmbForm
import com.teldalor.ui.screen.network.form.NetworkStandardForm
import com.teldalor.ui.screen.network.form.NetworkWebDavForm
import com.teldalor.ui.screen.network.form.SftpAuthType
import com.teldalor.ui.screen.network.form.WebDavHeaderEntry
import com.teldalor.utils.NetworkAddress
import com.teldalor.utils.ShareNetworkLink
import com.teldalor.utils.SmbNetworkAddress
import com.teldalor.utils.WebDavBaseUrl
import strings.AppStrings

class NetworkEditScreen : AppScreenRoute {
    /**
     * Header edits build a fresh list and write it back instead of mutating the list held in
     * state, so the state sees a new value. Unlike removal, this has no bounds check: an index
     * outside the list throws.
     */
    private fun webDavHeaderNameChanged(webDavHeadersState: MutableState<List<WebDavHeaderEntry>>, index: Int, value: String) {
        val updated = readWebDavHeaders(webDavHeadersState).toMutableList()
        updated[index] = updated[index].copy(name = value)
        writeWebDavHeaders(webDavHeadersState, updated)
    }
    /**
     * Same copy-and-replace pattern as the name edit; only the value field of the entry at index
     * changes, and an out-of-range index throws.
     */
    private fun webDavHeaderValueChanged(webDavHeadersState: MutableState<List<WebDavHeaderEntry>>, index: Int, value: String) {
        val updated = readWebDavHeaders(webDavHeadersState).toMutableList()
        updated[index] = updated[index].copy(value = value)
        writeWebDavHeaders(webDavHeadersState, updated)
    }
    private fun webDavHeaderRemoved(webDavHeadersState: MutableState<List<WebDavHeaderEntry>>, index: Int) {
        // An index outside the current list is ignored rather than thrown, so a remove callback
        // that arrives after the list has already shrunk leaves the headers unchanged.
        if (index !in readWebDavHeaders(webDavHeadersState).indices) return
        // The list is read twice here, once for the bounds check and once for filtering; both
        // reads happen within the same call, so they see the same state value. filterIndexed drops
        // only the entry at index and keeps the order of the rest, e.g. removing index 1 from [A,
        // B, C] gives [A, C].
        writeWebDavHeaders(webDavHeadersState, readWebDavHeaders(webDavHeadersState).filterIndexed { currentIndex, _ -> currentIndex != index })
    }

    /**
     * The S3 handlers reuse the shared name, host, username and password writers, so the S3 fields
     * share storage with the other protocols. The access key id is held in the username state and
     * the secret access key in the password state.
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

    /**
     * The standard form is the fallback for any protocol not matched above; it edits only name,
     * host, username and password, and its host field shows no supporting text.
     */
    private fun standardNameChanged(nameState: MutableState<String>, value: String) = writeName(nameState, value)
    private fun standardHostChanged(hostState: MutableState<String>, value: String) = writeHost(hostState, value)
    private fun standardUsernameChanged(usernameState: MutableState<String>, value: String) = writeUsername(usernameState, value)
    private fun standardPasswordChanged(passwordState: MutableState<String>, value: String) = writePassword(passwordState, value)

    // Lays out the form that matches the network type or protocol.
    private fun LazyGridScope.networkFormGrid(
        network: Network?,
        nameError: Boolean,
        shareError: Boolean,
        shareErrorMessage: String?,
        resolvedBaseUrl: String?,
        parsedShare: ShareNetworkLink?,
        protocolName: String,
        hostError: Boolean,
        ftpHostErrorMessage: String?,
        ftpParsedHost: NetworkAddress?,
        sftpHostErrorMessage: String?,
        sftpParsedHost: NetworkAddress?,
        smbHostErrorMessage: String?,
        smbParsedHost: SmbNetworkAddress?,
        smbShareError: Boolean,
        smbShareErrorMessage: String?,
        webDavHostErrorMessage: String?,
        webDavParsedHost: WebDavBaseUrl?,
        s3HostError: Boolean,
        s3HostErrorMessage: String?,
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
        // Branch order matters: a NetworkShare always gets the share form, whatever protocolName
        // holds, so the network type is checked before any protocol string. The protocol checks
        // are exact, case-sensitive string matches, so a name such as "Ftp" or "WEBDAV" falls
        // through to the standard form.
        when {
            // For shares, the name is editable (nameReadOnly is false) and host validation uses
            // shareError, not the general hostError. The password dialog is titled as an access
            // password.
            network is NetworkShare -> NetworkShareForm(
                name = readName(nameState),
                onNameChange = { shareNameChanged(nameState, it) },
                nameError = nameError,
                nameReadOnly = false,
                host = readHost(hostState),
                onHostChange = { shareHostChanged(hostState, it) },
                hostError = shareError,
                hostSupportingText = shareErrorMessage,
                resolvedBaseUrl = resolvedBaseUrl,
                password = readPassword(passwordState),
                onPasswordChange = { sharePasswordChanged(passwordState, it) },
                initialPasswordDialogTitle = AppStrings.ui_access_password,
                parsedShare = parsedShare,
            )
            // When the host has not parsed, the resolved URL is an empty string rather than null.
            // FTP and the other protocol forms share the same name, host, username and password
            // states, so switching protocol keeps those values.
            protocolName == "FTP" -> NetworkFtpForm(
                name = readName(nameState),
                onNameChange = { ftpNameChanged(nameState, it) },
                nameError = nameError,
                host = readHost(hostState),
                onHostChange = { ftpHostChanged(hostState, it) },
                hostError = hostError,
                hostSupportingText = ftpHostErrorMessage,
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
            protocolName == "SFTP" -> NetworkSftpForm(
                name = readName(nameState),
                onNameChange = { sftpNameChanged(nameState, it) },
                nameError = nameError,
                host = readHost(hostState),
                onHostChange = { sftpHostChanged(hostState, it) },
                hostError = hostError,
                hostSupportingText = sftpHostErrorMessage,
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
            // The SMB share name shown beneath the share field comes from the parsed host address,
            // not from the typed share text; it is an empty string when the host did not parse.
            protocolName == "SMB" -> NetworkSmbForm(
                name = readName(nameState),
                onNameChange = { smbNameChanged(nameState, it) },
                nameError = nameError,
                host = readHost(hostState),
                onHostChange = { smbHostChanged(hostState, it) },
                hostError = hostError,
                hostSupportingText = smbHostErrorMessage,
                resolvedBaseUrl = smbParsedHost?.displayAddress.orEmpty(),
                username = readUsername(usernameState),
                onUsernameChange = { smbUsernameChanged(usernameState, it) },
                password = readPassword(passwordState),
                onPasswordChange = { smbPasswordChanged(passwordState, it) },
                share = readSmbShare(smbShareState),
                onShareChange = { smbShareChanged(smbShareState, it) },
                shareError = smbShareError,
                shareErrorMessage = smbShareErrorMessage,
                parsedShareName = smbParsedHost?.shareName.orEmpty(),
                domain = readSmbDomain(smbDomainState),
                onDomainChange = { smbDomainChanged(smbDomainState, it) },
            )
            // The add-header action appends an entry with an empty name and empty value. Header
            // entries are edited and removed by their position in the list, so indices refer to
            // the current order.
            protocolName == "WebDav" -> NetworkWebDavForm(
                name = readName(nameState),
                onNameChange = { webDavNameChanged(nameState, it) },
                nameError = nameError,
                host = readHost(hostState),
                onHostChange = { webDavHostChanged(hostState, it) },
                hostError = hostError,
                hostSupportingText = webDavHostErrorMessage,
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
            // The S3 form takes its own host error flag and message instead of the shared
            // hostError. Its resolved URL comes from the parsed endpoint, which uses the same
            // WebDavBaseUrl type as WebDAV. The access key, secret key, bucket and region each
            // carry a separate error flag.
            protocolName == "S3" -> NetworkS3Form(
                name = readName(nameState),
                onNameChange = { s3NameChanged(nameState, it) },
                nameError = nameError,
                host = readHost(hostState),
                onHostChange = { s3HostChanged(hostState, it) },
                hostError = s3HostError,
                hostSupportingText = s3HostErrorMessage,
                resolvedBaseUrl = s3ParsedEndpoint?.displayAddress.orEmpty(),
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
                nameError = nameError,
                host = readHost(hostState),
                onHostChange = { standardHostChanged(hostState, it) },
                hostError = hostError,
                username = readUsername(usernameState),
                onUsernameChange = { standardUsernameChanged(usernameState, it) },
                password = readPassword(passwordState),
                onPasswordChange = { standardPasswordChanged(passwordState, it) },
            )
        }
    }
}
