package com.teldalor.share

import java.awt.Desktop
import java.io.File

/**
 * A file or folder handed to the system's share feature.
 */
data class SystemShareItem(val path: String, val name: String, val mimeType: String, val isDirectory: Boolean)

/**
 * The desktop has no share sheet: the items are shown in the system file manager instead, so the
 * user can pass them on from there. False when the file manager cannot be opened or an item is
 * gone.
 */
fun shareSystemItems(items: List<SystemShareItem>): Boolean {
    if (items.isEmpty() || !Desktop.isDesktopSupported()) return false
    val desktop = Desktop.getDesktop()
    return items.all { item ->
        val file = File(item.path)
        if (!file.exists()) return@all false
        runCatching {
            if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                desktop.browseFileDirectory(file)
            } else if (desktop.isSupported(Desktop.Action.OPEN)) {
                desktop.open(if (item.isDirectory) file else file.parentFile)
            } else {
                return@all false
            }
        }.isSuccess
    }
}
