/*
 * Lists folders for quick navigation: the standard folders under the user's home that exist, then
 * the app's data folder. Every read recomputes the list and checks the disk again.
 */
package com.teldalor.utils

import strings.AppStrings
import java.io.File

/**
 * A well-known folder of this system.
 */
data class PlatformDirectory(
    val title: String,
    val directory: String,
)

/**
 * The user's well-known folders that exist here, then the app's data folder.
 */
val platformDirectories: List<PlatformDirectory>
    get() {
        val home = PathUtils.getHomePath()
        val named = listOf(
            AppStrings.directory_home to home,
            AppStrings.directory_desktop to File(home, "Desktop").path,
            AppStrings.directory_documents to File(home, "Documents").path,
            AppStrings.directory_downloads to File(home, "Downloads").path,
            AppStrings.directory_pictures to File(home, "Pictures").path,
            AppStrings.directory_music to File(home, "Music").path,
            AppStrings.directory_videos to File(home, "Videos").path,
        ).filter { (_, path) -> File(path).isDirectory }
        /**
         * The data folder is added without the existence filter, and distinctBy keeps the first
         * title for each path. A data folder moved to the home path therefore shows only as home.
         */
        return (named + (AppStrings.directory_app_data to PathUtils.getDataPath()))
            .distinctBy { it.second }
            .map { (title, path) -> PlatformDirectory(title, path) }
    }
