package com.teldalor.data.file

import com.teldalor.service.network.StorageReference
import kotlinx.serialization.Serializable
import java.io.File

/**
 * One entry of a folder listing on any disk. [protocol] and [protocolId] name the disk (empty id
 * for the local disk); [mineType] is the lower-case extension with its dot (".jpg"), matched
 * against the extensions of a file-type filter; [storagePath] is the path the storage itself
 * knows the entry by (same as [path] on the local disk). Dates are epoch milliseconds.
 */
@Serializable
data class FileSimpleInfo(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val isHidden: Boolean = false,
    val size: Long = 0,
    val createdDate: Long = 0,
    val updatedDate: Long = 0,
    val mineType: String = "",
    val protocol: FileProtocol = FileProtocol.Local,
    val protocolId: String = "",
    val storagePath: String = path,
    val isSelected: Boolean = false,
    /** The opaque handle of a picked folder whose storage gives one; null for plain paths. */
    val storageReference: StorageReference? = null,
) {
    companion object {
        /**
         * The entry at [path] on the local disk, read from the file system when it exists.
         */
        fun pathFileSimpleInfo(path: String): FileSimpleInfo = File(path).toFileSimpleInfo()

        /**
         * The extension of [name] with its dot, lower case; empty when there is none.
         */
        fun extensionOf(name: String): String =
            name.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it != name }?.let { ".${it.lowercase()}" } ?: ""
    }
}

/**
 * This local file as a listing entry.
 */
fun File.toFileSimpleInfo(): FileSimpleInfo {
    val attributes = runCatching {
        java.nio.file.Files.readAttributes(toPath(), java.nio.file.attribute.BasicFileAttributes::class.java)
    }.getOrNull()
    val directory = attributes?.isDirectory ?: isDirectory
    return FileSimpleInfo(
        name = name.ifEmpty { path },
        path = path,
        isDirectory = directory,
        isHidden = name.startsWith(".") || runCatching { isHidden }.getOrDefault(false),
        size = if (directory) 0 else (attributes?.size() ?: length()),
        createdDate = attributes?.creationTime()?.toMillis() ?: 0,
        updatedDate = attributes?.lastModifiedTime()?.toMillis() ?: lastModified(),
        mineType = if (directory) "" else FileSimpleInfo.extensionOf(name),
    )
}
