/*
 * Builds the edit screen for one saved network connection (WebDAV, FTP, SFTP, SMB or S3) from the
 * shared network management view model. On entry, a launched effect clears the type's edit hints
 * and asks the view model to load the stored configuration. The per-type form view model then
 * arrives through a state flow. Once it is non-null, its state seeds local Compose fields a single
 * time. After that, every edit updates both the local field and the matching view model setter, so
 * that save and connection tests read current values.
 */
package com.teldalor.ui.screen.network

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.teldalor.data.main.network.FtpPathEncoding
import com.teldalor.data.main.network.WebDavAuthType
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.network.form.SftpAuthType
import com.teldalor.ui.screen.network.form.WebDavHeaderEntry

/**
 * Route keyed only by networkType; being a data class, two routes with the same type compare
 * equal.
 */
data class NetworkEditScreen(
    val networkType: NetworkType
) : AppScreenRoute {

    @Composable
    override fun Content(onNavigateBack: () -> Unit) {
        // One view model serves all five types; the per-type flows, hints and save/delete/test
        // calls below are all selected by networkType.
        val viewModel = rememberServiceLocator().networkManagementViewModel

        // 只订阅当前策略对应的类型状态
        val webDavState: WebDavFormViewModel? = if (networkType == NetworkType.WEBDAV) viewModel.webDav.collectAsState().value else null
        // networkType is a constructor val, so for a given route instance the same single
        // collectAsState call runs on every recomposition; the other four states stay null.
        val ftpState:    FtpFormViewModel?    = if (networkType == NetworkType.FTP)    viewModel.ftp.collectAsState().value    else null
        val sftpState:   SftpFormViewModel?   = if (networkType == NetworkType.SFTP)   viewModel.sftp.collectAsState().value   else null
        val smbState:    SmbFormViewModel?    = if (networkType == NetworkType.SMB)    viewModel.smb.collectAsState().value    else null
        val s3State:     S3FormViewModel?     = if (networkType == NetworkType.S3)     viewModel.s3.collectAsState().value     else null

        // 表单字段由 UI 层本地维护
        var name by remember { mutableStateOf("") }
        // Shared across types: it holds the base URL for WebDAV and the endpoint for S3, while
        // username and password hold the S3 access key and secret key.
        var host by remember { mutableStateOf("") }
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var passiveMode by remember { mutableStateOf(false) }
        var ftpsEnabled by remember { mutableStateOf(false) }
        // Enum fields start at the first entry only as placeholders; the remember(vm) block for
        // the matching type overwrites them with the loaded values.
        var ftpPathEncoding by remember { mutableStateOf(FtpPathEncoding.entries.first()) }
        var privateKey by remember { mutableStateOf("") }
        var sftpAuthType by remember { mutableStateOf(SftpAuthType.entries.first()) }
        var knownHosts by remember { mutableStateOf("") }
        var smbShare by remember { mutableStateOf("") }
        var smbDomain by remember { mutableStateOf("") }
        var webDavAuthType by remember { mutableStateOf(WebDavAuthType.entries.first()) }
        var webDavToken by remember { mutableStateOf("") }
        var webDavTokenHeaderName by remember { mutableStateOf("") }
        var webDavTokenPrefix by remember { mutableStateOf("") }
        var webDavHeaders by remember { mutableStateOf(emptyList<WebDavHeaderEntry>()) }
        var s3SessionToken by remember { mutableStateOf("") }
        var s3Bucket by remember { mutableStateOf("") }
        var s3Region by remember { mutableStateOf("") }
        var s3ForcePathStyle by remember { mutableStateOf(false) }
        // Local mirror of the view model's testing flag; it is written only by the effect below
        // and passed to Screen.
        var isTesting by remember { mutableStateOf(false) }

        // Keyed on networkType, so it runs once when the screen enters composition. Hints are
        // cleared before the load, so a hint left from an earlier visit is not shown next to
        // freshly loaded data.
        LaunchedEffect(networkType) {
            // Called with networkType for every type, including ones without a load branch below.
            viewModel.clearEditHints(networkType)
            when (networkType) {
                NetworkType.WEBDAV -> viewModel.loadWebDavForEdit()
                NetworkType.FTP -> viewModel.loadFtpForEdit()
                NetworkType.SFTP -> viewModel.loadSftpForEdit()
                NetworkType.SMB -> viewModel.loadSmbForEdit()
                NetworkType.S3 -> viewModel.loadS3ForEdit()
                else -> Unit
            }
        }

        // 测试连接状态跟随当前类型的 ViewModel
        val testingInViewModel = webDavState?.state?.isTesting
            ?: ftpState?.state?.isTesting
            ?: sftpState?.state?.isTesting
            ?: smbState?.state?.isTesting
            ?: s3State?.state?.isTesting
            ?: false
        // Only the state for the current type can be non-null, so the elvis chain yields that view
        // model's isTesting, or false while it has not loaded yet. For example, on an FTP screen
        // whose view model reports isTesting = true, the first operand is null, the second is
        // true, and the local flag becomes true.
        LaunchedEffect(testingInViewModel) {
            isTesting = testingInViewModel
        }

        // Types without a branch here render no UI at all.
        when (networkType) {
            NetworkType.WEBDAV -> {
                // Returns from Content while the flow still holds null, so nothing is drawn; the
                // next non-null emission recomposes and reaches this point again.
                val vm = webDavState ?: return
                // Snapshot of the view model state for this composition; toggles such as
                // allowInsecureHttp and showPasswordPlaintext are read from it directly, not
                // copied into locals.
                val s = vm.state
                // 配置加载后用其初始化本地字段
                remember(vm) {
                    // The remember(vm) block runs only when the vm instance changes (the first
                    // non-null emission or a replacement), so later recompositions do not
                    // overwrite what the user has typed. name is set only here and no form edits
                    // it, so save and test receive the loaded name.
                    name = s.name
                    host = s.baseUrl
                    username = s.username
                    password = s.password
                    webDavAuthType = s.authType
                    webDavToken = s.token
                    webDavTokenHeaderName = s.tokenHeaderName
                    webDavTokenPrefix = s.tokenPrefix
                    webDavHeaders = s.headers
                }
                // Back clears the test-connection hint before navigating. Save navigates back on
                // success, and its failure callback does nothing, so the screen stays open with
                // the hint. Delete hands the screen's resolve argument straight to the view model
                // and navigates back through its completion callback.
                Screen(
                    networkType = networkType,
                    title = "编辑 ${networkType.displayName}",
                    onNavigateBack = {
                        viewModel.clearTestConnectionHint(networkType)
                        onNavigateBack()
                    },
                    hint = viewModel.webDavEditHint,
                    primaryActionLabel = "保存",
                    onPrimaryAction = { viewModel.saveWebDavEdit(name, { onNavigateBack() }, {}) },
                    onDelete = { resolve -> viewModel.deleteWebDavForEdit(resolve, { onNavigateBack() }) },
                    isTesting = isTesting,
                    onTestConnection = { viewModel.testWebDavConnection(name) },
                    allowInsecureHttp = s.allowInsecureHttp,
                    onAllowInsecureHttpChanged = { vm.setAllowInsecureHttp(it) },
                    showPasswordPlaintext = s.showPasswordPlaintext,
                    onShowPasswordPlaintextChanged = { vm.setShowPasswordPlaintext(it) }
                ) {
                    // Each change handler sets the local field first so the text field shows the
                    // keystroke at once, then forwards it to the vm setter so save and test use
                    // the same value.
                    WebDavForm(
                        baseUrl = host,
                        onBaseUrlChanged = { host = it; vm.setBaseUrl(it) },
                        username = username,
                        onUsernameChanged = { username = it; vm.setUsername(it) },
                        password = password,
                        onPasswordChanged = { password = it; vm.setPassword(it) },
                        showPasswordPlaintext = s.showPasswordPlaintext,
                        authType = webDavAuthType,
                        onAuthTypeChanged = { webDavAuthType = it; vm.setAuthType(it) },
                        token = webDavToken,
                        onTokenChanged = { webDavToken = it; vm.setToken(it) },
                        tokenHeaderName = webDavTokenHeaderName,
                        onTokenHeaderNameChanged = { webDavTokenHeaderName = it; vm.setTokenHeaderName(it) },
                        tokenPrefix = webDavTokenPrefix,
                        onTokenPrefixChanged = { webDavTokenPrefix = it; vm.setTokenPrefix(it) },
                        headers = webDavHeaders,
                        onHeadersChanged = { webDavHeaders = it; vm.setHeaders(it) }
                    )
                }
            }
            // Same pattern as WebDAV, but the seeded fields add passive mode, FTPS and the path
            // encoding.
            NetworkType.FTP -> {
                val vm = ftpState ?: return
                val s = vm.state
                // 配置加载后用其初始化本地字段
                remember(vm) {
                    name = s.name
                    host = s.host
                    username = s.username
                    password = s.password
                    passiveMode = s.passiveMode
                    ftpsEnabled = s.ftpsEnabled
                    // Until this runs, ftpPathEncoding still holds the first FtpPathEncoding entry
                    // from its initializer.
                    ftpPathEncoding = s.pathEncoding
                }
                // Unlike WebDAV, no insecure-HTTP or plaintext options go to Screen. The password
                // visibility toggle goes to FtpForm instead, through s.showPassword.
                Screen(
                    networkType = networkType,
                    title = "编辑 ${networkType.displayName}",
                    onNavigateBack = {
                        viewModel.clearTestConnectionHint(networkType)
                        onNavigateBack()
                    },
                    hint = viewModel.ftpEditHint,
                    primaryActionLabel = "保存",
                    onPrimaryAction = { viewModel.saveFtpEdit(name, { onNavigateBack() }, {}) },
                    onDelete = { resolve -> viewModel.deleteFtpForEdit(resolve, { onNavigateBack() }) },
                    isTesting = isTesting,
                    onTestConnection = { viewModel.testFtpConnection(name) }
                ) {
                    // showPlaintext has no local copy. Its handler only calls vm.setShowPassword,
                    // and the new value is seen once the vm state is read again on recomposition.
                    FtpForm(
                        host = host,
                        onHostChanged = { host = it; vm.setHost(it) },
                        username = username,
                        onUsernameChanged = { username = it; vm.setUsername(it) },
                        password = password,
                        onPasswordChanged = { password = it; vm.setPassword(it) },
                        showPlaintext = s.showPassword,
                        onShowPlaintextChanged = { vm.setShowPassword(it) },
                        passiveMode = passiveMode,
                        onPassiveModeChanged = { passiveMode = it; vm.setPassiveMode(it) },
                        ftpsEnabled = ftpsEnabled,
                        onFtpsEnabledChanged = { ftpsEnabled = it; vm.setFtpsEnabled(it) },
                        pathEncoding = ftpPathEncoding,
                        onPathEncodingChanged = { ftpPathEncoding = it; vm.setPathEncoding(it) }
                    )
                }
            }
            // SFTP seeds the auth type, private key and known-hosts text along with the common
            // credentials.
            NetworkType.SFTP -> {
                val vm = sftpState ?: return
                val s = vm.state
                // 配置加载后用其初始化本地字段
                remember(vm) {
                    name = s.name
                    host = s.host
                    username = s.username
                    password = s.password
                    sftpAuthType = s.authType
                    privateKey = s.privateKey
                    knownHosts = s.knownHosts
                }
                // Hint, save, delete and test calls are the SFTP variants; the callback wiring
                // matches the other types.
                Screen(
                    networkType = networkType,
                    title = "编辑 ${networkType.displayName}",
                    onNavigateBack = {
                        viewModel.clearTestConnectionHint(networkType)
                        onNavigateBack()
                    },
                    hint = viewModel.sftpEditHint,
                    primaryActionLabel = "保存",
                    onPrimaryAction = { viewModel.saveSftpEdit(name, { onNavigateBack() }, {}) },
                    onDelete = { resolve -> viewModel.deleteSftpForEdit(resolve, { onNavigateBack() }) },
                    isTesting = isTesting,
                    onTestConnection = { viewModel.testSftpConnection(name) }
                ) {
                    // The private key and known-hosts fields follow the same local-then-vm update
                    // pattern as the text fields.
                    SftpForm(
                        host = host,
                        onHostChanged = { host = it; vm.setHost(it) },
                        username = username,
                        onUsernameChanged = { username = it; vm.setUsername(it) },
                        password = password,
                        onPasswordChanged = { password = it; vm.setPassword(it) },
                        showPlaintext = s.showPassword,
                        onShowPlaintextChanged = { vm.setShowPassword(it) },
                        authType = sftpAuthType,
                        onAuthTypeChanged = { sftpAuthType = it; vm.setAuthType(it) },
                        privateKey = privateKey,
                        onPrivateKeyChanged = { privateKey = it; vm.setPrivateKey(it) },
                        knownHosts = knownHosts,
                        onKnownHostsChanged = { knownHosts = it; vm.setKnownHosts(it) }
                    )
                }
            }
            // SMB adds the share and domain to the common host, username and password fields.
            NetworkType.SMB -> {
                val vm = smbState ?: return
                val s = vm.state
                // 配置加载后用其初始化本地字段
                remember(vm) {
                    name = s.name
                    host = s.host
                    username = s.username
                    password = s.password
                    smbShare = s.share
                    smbDomain = s.domain
                }
                // Wired like the other types, with SMB-specific hint, save, delete and test calls.
                Screen(
                    networkType = networkType,
                    title = "编辑 ${networkType.displayName}",
                    onNavigateBack = {
                        viewModel.clearTestConnectionHint(networkType)
                        onNavigateBack()
                    },
                    hint = viewModel.smbEditHint,
                    primaryActionLabel = "保存",
                    onPrimaryAction = { viewModel.saveSmbEdit(name, { onNavigateBack() }, {}) },
                    onDelete = { resolve -> viewModel.deleteSmbForEdit(resolve, { onNavigateBack() }) },
                    isTesting = isTesting,
                    onTestConnection = { viewModel.testSmbConnection(name) }
                ) {
                    // The share and domain edits update both the local fields and the vm through
                    // setShare and setDomain.
                    SmbForm(
                        host = host,
                        onHostChanged = { host = it; vm.setHost(it) },
                        username = username,
                        onUsernameChanged = { username = it; vm.setUsername(it) },
                        password = password,
                        onPasswordChanged = { password = it; vm.setPassword(it) },
                        showPlaintext = s.showPassword,
                        onShowPlaintextChanged = { vm.setShowPassword(it) },
                        share = smbShare,
                        onShareChanged = { smbShare = it; vm.setShare(it) },
                        domain = smbDomain,
                        onDomainChanged = { smbDomain = it; vm.setDomain(it) }
                    )
                }
            }
            // S3 reuses the generic host, username and password locals for the endpoint, access
            // key and secret key, and keeps its own locals for the remaining fields.
            NetworkType.S3 -> {
                val vm = s3State ?: return
                val s = vm.state
                // 配置加载后用其初始化本地字段
                remember(vm) {
                    name = s.name
                    // Seeding the endpoint into host is what lets S3Form display it below through
                    // the endpoint parameter.
                    host = s.endpoint
                    username = s.accessKey
                    password = s.secretKey
                    s3SessionToken = s.sessionToken
                    s3Bucket = s.bucket
                    s3Region = s.region
                    s3ForcePathStyle = s.forcePathStyle
                }
                // Wired like the other types, with S3-specific hint, save, delete and test calls.
                Screen(
                    networkType = networkType,
                    title = "编辑 ${networkType.displayName}",
                    onNavigateBack = {
                        viewModel.clearTestConnectionHint(networkType)
                        onNavigateBack()
                    },
                    hint = viewModel.s3EditHint,
                    primaryActionLabel = "保存",
                    onPrimaryAction = { viewModel.saveS3Edit(name, { onNavigateBack() }, {}) },
                    onDelete = { resolve -> viewModel.deleteS3ForEdit(resolve, { onNavigateBack() }) },
                    isTesting = isTesting,
                    onTestConnection = { viewModel.testS3Connection(name) }
                ) {
                    // The parameter names differ from the locals they read: endpoint comes from
                    // host, accessKey from username and secretKey from password, and each handler
                    // writes back to those shared locals.
                    S3Form(
                        endpoint = host,
                        onEndpointChanged = { host = it; vm.setEndpoint(it) },
                        accessKey = username,
                        onAccessKeyChanged = { username = it; vm.setAccessKey(it) },
                        secretKey = password,
                        onSecretKeyChanged = { password = it; vm.setSecretKey(it) },
                        sessionToken = s3SessionToken,
                        onSessionTokenChanged = { s3SessionToken = it; vm.setSessionToken(it) },
                        bucket = s3Bucket,
                        onBucketChanged = { s3Bucket = it; vm.setBucket(it) },
                        region = s3Region,
                        onRegionChanged = { s3Region = it; vm.setRegion(it) },
                        forcePathStyle = s3ForcePathStyle,
                        onForcePathStyleChanged = { s3ForcePathStyle = it; vm.setForcePathStyle(it) }
                    )
                }
            }
            else -> {}
        }
    }
}
