package com.teldalor.data.main.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.PathInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.service.network.NetworkClient
import com.teldalor.service.network.NetworkClients
import com.teldalor.service.network.NetworkConnectionConfig
import com.teldalor.service.network.StorageAccountKind
import com.teldalor.service.network.StorageAdvancedCapabilities
import com.teldalor.service.network.StorageAdvancedFeature
import com.teldalor.service.network.StorageContentPlatform
import com.teldalor.service.network.StorageFeatureAvailability
import com.teldalor.service.network.StorageFeatureException
import com.teldalor.service.network.StoragePage
import com.teldalor.service.network.StorageShare
import com.teldalor.service.network.StorageShareRequest
import com.teldalor.service.network.StorageVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.io.OutputStream

/**
 * What the file code asks of a disk that is not the local one.
 */
interface NetworkAccess {
    suspend fun getList(path: String): Result<List<FileSimpleInfo>>
}

/**
 * A saved network storage: where it is ([host], for WebDAV the base URL), how to sign in, and the
 * [protocol] (`FTP`, `SFTP`, `SMB`, `WebDav`) with its [extras]. Connected, it is a disk of the
 * file screen; its one connection is opened on first use and closed by [disconnect].
 */
open class Network(
    override val name: String = "",
    override val pathSeparator: String = "/",
    val protocol: String = "",
    val host: String = "",
    val username: String = "",
    val password: String = "",
    val pinned: Boolean = false,
    val extras: NetworkDriveExtras = NetworkDriveExtras(),
) : DiskBase, NetworkAccess {
    /** The database id; 0 until saved. */
    var id: Long = 0

    /** How files of this storage name it ([FileSimpleInfo.protocolId]). */
    open val protocolId: String get() = id.toString()

    val rootPaths: List<PathInfo> get() = listOf(PathInfo(pathSeparator))

    private var client: NetworkClient? = null
    private val lock = Mutex()

    @Volatile
    private var closeRequested = false

    open fun copy(
        name: String = this.name,
        pathSeparator: String = this.pathSeparator,
        protocol: String = this.protocol,
        host: String = this.host,
        username: String = this.username,
        password: String = this.password,
        pinned: Boolean = this.pinned,
        extras: NetworkDriveExtras = this.extras,
    ): Network = Network(name, pathSeparator, protocol, host, username, password, pinned, extras).also { it.id = id }

    /**
     * Runs [block] on this storage's connection, opening it first when needed. A failure closes the
     * connection, so the next call opens a fresh one.
     */
    suspend fun <T> withClient(block: (NetworkClient) -> T): Result<T> = withContext(Dispatchers.IO) {
        lock.withLock {
            if (closeRequested) { closeRequested = false; closeClient() }
            runCatching {
                val current = client ?: openClient().also { client = it }
                block(current)
            }.onFailure { closeClient() }
                .also { if (closeRequested) { closeRequested = false; closeClient() } }
        }
    }

    /** Opens a new connection of this storage's protocol. */
    protected open fun openClient(): NetworkClient = StorageContentPlatform.wrap(this, NetworkClients.open(this))

    /** Where and how this storage is reached: what a content vault is tied to. */
    fun connectionConfig(): NetworkConnectionConfig =
        NetworkConnectionConfig(protocol, host, username, password, pathSeparator, extras)

    override suspend fun getList(path: String): Result<List<FileSimpleInfo>> = withClient { it.list(path) }

    suspend fun getFile(path: String): Result<FileSimpleInfo?> = withClient { it.stat(path) }

    suspend fun createFolder(path: String): Result<Unit> = withClient { it.createFolder(path) }

    suspend fun rename(path: String, newPath: String): Result<Unit> = withClient { it.rename(path, newPath) }

    suspend fun delete(path: String): Result<Unit> = withClient { it.delete(path) }

    suspend fun download(path: String, output: OutputStream): Result<Unit> = withClient { it.download(path, output) }

    suspend fun upload(path: String, input: InputStream): Result<Unit> = withClient { it.upload(path, input) }

    /**
     * Opens a connection and lists [path]: the test of a storage before it is saved.
     */
    suspend fun testConnection(path: String): Result<List<FileSimpleInfo>> = getList(path)

    /**
     * The version and share features of the file at [path]. None of the self-hosted kinds has
     * them (unsupported); a cloud kind needs its authorized account, which the sign-in stand-in
     * never grants (authorization required).
     */
    suspend fun storageAdvancedCapabilities(path: String): Result<StorageAdvancedCapabilities> =
        Result.success(StorageAdvancedCapabilities(StorageAdvancedFeature.entries.associateWith { storageFeatureAvailability() }))

    suspend fun storageVersions(path: String, cursor: String?): Result<StoragePage<StorageVersion>> =
        Result.failure(StorageFeatureException(storageFeatureAvailability()))

    suspend fun storageShares(path: String, cursor: String?): Result<StoragePage<StorageShare>> =
        Result.failure(StorageFeatureException(storageFeatureAvailability()))

    suspend fun restoreStorageVersion(version: StorageVersion, forceRefresh: Boolean = true): Result<Unit> =
        Result.failure(StorageFeatureException(storageFeatureAvailability()))

    suspend fun createStorageShare(path: String, request: StorageShareRequest, forceRefresh: Boolean = true): Result<StorageShare> =
        Result.failure(StorageFeatureException(storageFeatureAvailability()))

    suspend fun revokeStorageShare(share: StorageShare): Result<Unit> =
        Result.failure(StorageFeatureException(storageFeatureAvailability()))

    private fun storageFeatureAvailability(): StorageFeatureAvailability =
        if (StorageAccountKind.entries.any { it.name == protocol }) StorageFeatureAvailability.AUTHORIZATION_REQUIRED
        else StorageFeatureAvailability.UNSUPPORTED

    /**
     * Closes the connection; the next call opens a new one.
     */
    fun disconnect() {
        closeRequested = true
        if (lock.tryLock()) {
            try { closeRequested = false; closeClient() } finally { lock.unlock() }
        }
    }

    private fun closeClient() {
        runCatching { client?.close() }
        client = null
    }
}

/**
 * A storage in the list: saved ([isPersisted]) or kept only while the app runs.
 */
data class NetworkEntry(
    val id: Long,
    val network: Network,
    val isPersisted: Boolean,
)
