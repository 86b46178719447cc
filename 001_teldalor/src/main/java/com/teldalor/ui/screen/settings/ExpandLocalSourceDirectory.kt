package com.teldalor.ui.screen.settings

import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.utils.FileAccessPermission
import com.teldalor.utils.PathUtils

import strings.AppStrings

/**
 * 展开本机源目录为逐文件源条目。
 */
internal suspend fun expandLocalSourceDirectory(directory: FileSimpleInfo): List<FileSimpleInfo> =
    PathUtils.getFileAndFolder(FileAccessPermission.Allowed, directory.path).fold(
        onSuccess = { entries ->
            entries.map { entry ->
                entry.withCopy(
                    protocol = FileProtocol.Local,
                    targetDirectoryPath = "",
                )
            }
        },
        onFailure = { error ->
            throw IllegalArgumentException(AppStrings.transfer_local_directory_walk_failed.format(directory.path, error.message ?: ""))
        },
    )
