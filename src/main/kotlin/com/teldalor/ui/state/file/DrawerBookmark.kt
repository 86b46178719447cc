package com.teldalor.ui.state.file

import strings.AppStrings

/**
 * The kind of a bookmarked folder.
 */
enum class DrawerBookmarkType {
    Custom,
    Download,
}

fun DrawerBookmarkType.displayName(): String = when (this) {
    DrawerBookmarkType.Custom -> AppStrings.ui_custom
    DrawerBookmarkType.Download -> AppStrings.ui_download
}

/**
 * A bookmarked folder [path] on the local disk, as the drawer and the bookmark screen show it.
 */
data class DrawerBookmark(
    val id: Long,
    val name: String,
    val type: DrawerBookmarkType,
    val path: String,
    val icon: String? = null,
)
