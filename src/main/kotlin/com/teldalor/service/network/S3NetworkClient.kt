package com.teldalor.service.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.S3DriveExtras
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.core.sync.ResponseTransformer
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.S3Exception
import software.amazon.awssdk.services.s3.model.S3Object
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.nio.file.Files

/**
 * An S3 (or S3-compatible) bucket as a storage. The storage's host is the endpoint; the user name
 * is the access key id and the password the secret key; bucket, region, session token and path
 * style come from [S3DriveExtras]. Storage paths are object keys without the leading `/`: folders
 * are the key prefixes up to a `/` (an empty `dir/` object marks a folder made here).
 */
class S3NetworkClient(private val network: Network) : NetworkClient {
    private val extras = network.extras.s3 ?: S3DriveExtras()
    private val bucket = extras.bucket
    private val s3: S3Client = S3Client.builder()
        .endpointOverride(URI.create(extras.endpoint.ifBlank { network.host }.let { if ("://" in it) it else "https://$it" }))
        .region(Region.of(extras.region.ifBlank { "us-east-1" }))
        .forcePathStyle(extras.forcePathStyle)
        .credentialsProvider(
            StaticCredentialsProvider.create(
                if (extras.sessionToken.isBlank()) {
                    AwsBasicCredentials.create(network.username, network.password)
                } else {
                    AwsSessionCredentials.create(network.username, network.password, extras.sessionToken)
                },
            ),
        )
        // S3-compatible servers do not all know the newer checksum headers; send them only where required.
        .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
        .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED)
        .build()

    /** The object key of [path]: no leading `/`, a folder's ending in `/`. */
    private fun key(path: String, folder: Boolean = false): String {
        val key = path.trim('/')
        return if (folder && key.isNotEmpty()) "$key/" else key
    }

    /** Every object whose key starts with [prefix]. */
    private fun objects(prefix: String): List<S3Object> =
        s3.listObjectsV2Paginator { it.bucket(bucket).prefix(prefix) }.contents().toList()

    /** The keys under the folder [prefix], with its own `dir/` marker, which some servers leave out of the listing. */
    private fun folderKeys(prefix: String): List<String> {
        val keys = objects(prefix).map { it.key() }
        return if (prefix !in keys && head(prefix) != null) keys + prefix else keys
    }

    override fun list(path: String): List<FileSimpleInfo> {
        val prefix = key(path, folder = true)
        val folders = mutableListOf<FileSimpleInfo>()
        val files = mutableListOf<FileSimpleInfo>()
        s3.listObjectsV2Paginator { it.bucket(bucket).prefix(prefix).delimiter("/") }.forEach { page ->
            page.commonPrefixes().forEach { folders += network.fileInfo("/" + it.prefix().trimEnd('/'), true) }
            page.contents().filter { it.key() != prefix }.forEach {
                // Some servers list a `dir/` marker as an object rather than as a common prefix.
                if (it.key().endsWith("/")) {
                    folders += network.fileInfo("/" + it.key().trimEnd('/'), true)
                } else {
                    files += network.fileInfo("/" + it.key(), false, it.size(), it.lastModified()?.toEpochMilli() ?: 0)
                }
            }
        }
        return folders.distinctBy { it.path } + files
    }

    /** The object at [key], or null when there is none. */
    private fun head(key: String) = try {
        s3.headObject { it.bucket(bucket).key(key) }
    } catch (e: S3Exception) {
        if (e.statusCode() != 404) throw e
        null
    }

    override fun stat(path: String): FileSimpleInfo? {
        val key = key(path)
        if (key.isEmpty()) return network.fileInfo("/", true)
        head(key)?.let { return network.fileInfo("/$key", false, it.contentLength() ?: 0, it.lastModified()?.toEpochMilli() ?: 0) }
        // The `dir/` marker of a folder made here: some servers list nothing under an empty one.
        if (head(key(path, folder = true)) != null) return network.fileInfo("/$key", true)
        val inside = s3.listObjectsV2 { it.bucket(bucket).prefix("$key/").maxKeys(1) }
        return if (inside.contents().isNotEmpty() || inside.commonPrefixes().isNotEmpty()) network.fileInfo("/$key", true) else null
    }

    override fun createFolder(path: String) {
        s3.putObject({ it.bucket(bucket).key(key(path, folder = true)) }, RequestBody.empty())
    }

    /** Copies each object to its new key, then deletes the old ones: S3 has no rename. */
    override fun rename(from: String, to: String) {
        val source = stat(from) ?: throw java.io.FileNotFoundException(from)
        val moves = if (source.isDirectory) {
            val prefix = key(from, folder = true)
            folderKeys(prefix).map { it to key(to, folder = true) + it.removePrefix(prefix) }
        } else {
            listOf(key(from) to key(to))
        }
        moves.forEach { (old, new) ->
            s3.copyObject { it.sourceBucket(bucket).sourceKey(old).destinationBucket(bucket).destinationKey(new) }
        }
        moves.forEach { (old, _) -> s3.deleteObject { it.bucket(bucket).key(old) } }
    }

    /** Deletes the object at [path] and every object under it as a folder. */
    override fun delete(path: String) {
        val key = key(path)
        (folderKeys(key(path, folder = true)) + key).distinct().forEach { old ->
            s3.deleteObject { it.bucket(bucket).key(old) }
        }
    }

    override fun download(path: String, output: OutputStream) {
        s3.getObject({ it.bucket(bucket).key(key(path)) }, ResponseTransformer.toOutputStream(output))
    }

    /** S3 needs the length first, so the bytes go through a temp file. */
    override fun upload(path: String, input: InputStream) {
        val temp = Files.createTempFile("teldalor-s3", ".part")
        try {
            Files.newOutputStream(temp).use { input.copyTo(it) }
            s3.putObject({ it.bucket(bucket).key(key(path)) }, RequestBody.fromFile(temp))
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    override fun close() = s3.close()
}
