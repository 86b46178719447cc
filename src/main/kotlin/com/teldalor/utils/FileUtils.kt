package com.teldalor.utils

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.toFileSimpleInfo
import java.io.File
import java.io.FileNotFoundException

/**
 * Whether the app may read the local disk.
 */
enum class FileAccessPermission { Allowed, Denied }

/**
 * Local file look-ups.
 */
object FileUtils {
    /**
     * The entry at [path]; a failure when reading is not allowed or nothing is there.
     */
    fun getFile(accessPermission: FileAccessPermission, path: String): Result<FileSimpleInfo> = runCatching {
        check(accessPermission == FileAccessPermission.Allowed) { path }
        File(path).takeIf { it.exists() }?.toFileSimpleInfo() ?: throw FileNotFoundException(path)
    }
}
