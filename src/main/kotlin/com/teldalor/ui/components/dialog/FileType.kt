package com.teldalor.ui.components.dialog

/**
 * What the create dialog makes: a folder or an empty file.
 */
enum class FileType {
    FOLDER,
    FILE,
}
