package com.teldalor.data.file

import kotlinx.serialization.Serializable

/**
 * A type to filter a listing by: the built-in [Folder], [File] and [Hidden], or a file-type
 * filter the user named (its name is the type, e.g. "Image").
 */
@Serializable
@JvmInline
value class FileFilterType(val name: String) {
    override fun toString(): String = name

    companion object {
        val Folder = FileFilterType("Folder")
        val File = FileFilterType("File")
        val Hidden = FileFilterType("Hidden")
        val Image = FileFilterType("Image")
    }
}
