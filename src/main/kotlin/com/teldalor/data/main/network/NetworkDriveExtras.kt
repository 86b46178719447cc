package com.teldalor.data.main.network

import kotlinx.serialization.Serializable

/**
 * The character set an FTP server uses for path names.
 */
@Serializable
enum class FtpPathEncoding(val charset: String) {
    UTF_8("UTF-8"),
    GBK("GBK"),
    BIG5("Big5"),
    SHIFT_JIS("Shift_JIS"),
    ISO_8859_1("ISO-8859-1"),
}

/**
 * How a WebDAV server is signed in to: user name and password, or a token in a header.
 */
@Serializable
enum class WebDavAuthType { BASIC, TOKEN }

/**
 * How an SFTP server is signed in to.
 */
@Serializable
enum class SftpAuthType { PASSWORD, PRIVATE_KEY }

@Serializable
data class FtpDriveExtras(
    val passiveMode: Boolean = true,
    val ftpsEnabled: Boolean = false,
    val pathEncoding: FtpPathEncoding = FtpPathEncoding.UTF_8,
)

/**
 * [privateKey] is the key's PEM text, used instead of the password when set; [knownHosts] holds
 * the trusted host keys in OpenSSH `known_hosts` form.
 */
@Serializable
data class SftpDriveExtras(
    val privateKey: String? = null,
    val knownHosts: String? = null,
)

@Serializable
data class SmbDriveExtras(
    val share: String = "",
    val domain: String = "",
)

@Serializable
data class WebDavDriveExtras(
    val authType: WebDavAuthType = WebDavAuthType.BASIC,
    val tokenValue: String = "",
    val tokenHeaderName: String = "Authorization",
    val tokenPrefix: String = "",
    val customHeaders: Map<String, String> = emptyMap(),
)

@Serializable
data class S3DriveExtras(
    val bucket: String = "",
    val region: String = "",
    val endpoint: String = "",
    val sessionToken: String = "",
    val forcePathStyle: Boolean = false,
)

/**
 * An NFS export: protocol [version] (3 or 4), the [export] path, the numeric identity sent with
 * each call ([uid], [gid], [groups]) and, for version 3, the [mountPort] (0: ask the port mapper).
 */
@Serializable
data class NfsDriveExtras(
    val version: Int = 3,
    val export: String = "/",
    val uid: Int = 0,
    val gid: Int = 0,
    val groups: List<Int> = emptyList(),
    val mountPort: Int = 0,
)

/**
 * A cloud storage reached through an authorized [account]: its [root] folder, the Seafile
 * [library] (and whether the token is a library token, [repoToken]) and the [connectionId].
 */
@Serializable
data class CloudDriveExtras(
    val account: String = "",
    val root: String = "",
    val library: String = "",
    val connectionId: String = "",
    val repoToken: Boolean = false,
    val readOnly: Boolean = false,
)

/**
 * The settings of a network storage beyond address and credentials, one block per protocol.
 */
@Serializable
data class NetworkDriveExtras(
    val ftp: FtpDriveExtras? = null,
    val sftp: SftpDriveExtras? = null,
    val smb: SmbDriveExtras? = null,
    val webDav: WebDavDriveExtras? = null,
    val s3: S3DriveExtras? = null,
    val nfs: NfsDriveExtras? = null,
    val cloud: CloudDriveExtras? = null,
    val contentEncryption: StorageContentLocationReference? = null,
)

/**
 * Where a storage's encrypted-content vault is: its id, the storage [root] holding the vault
 * marker, and whether content is kept encrypted ([enabled]).
 */
@Serializable
data class StorageContentLocationReference(
    val vaultId: String = "",
    val root: String? = null,
    val enabled: Boolean = false,
)
