package com.teldalor.ui.state.file

/**
 * A folder on a disk, the key under which a listing's scroll position is remembered.
 */
data class FileScrollLocation(
    val disk: String,
    val path: String,
)
