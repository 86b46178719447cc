package com.teldalor.utils

import com.teldalor.db.FileFilter
import strings.AppStrings

/**
 * Checks of text typed into dialogs; each returns the error to show, or null when the text is fine.
 */
object VerificationUtils {
    /**
     * A new file-type name: not blank and not already a type (case ignored).
     */
    fun filterType(value: String, filterFileTypes: List<FileFilter>): String? = when {
        value.isBlank() -> AppStrings.ui_cannot_empty
        filterFileTypes.any { it.type.name.equals(value.trim(), ignoreCase = true) } -> AppStrings.ui_already_exists
        else -> null
    }

    /**
     * A new extension, with or without its leading dot: not blank, no spaces or separators, and
     * not already in [extensions] (case ignored).
     */
    fun filterExtensions(value: String, extensions: List<String>): String? {
        val extension = if (value.startsWith(".")) value else ".$value"
        return when {
            value.isBlank() || extension == "." -> AppStrings.ui_cannot_empty
            extension.any { it.isWhitespace() || it == '/' || it == '\\' || it == ',' } -> AppStrings.ui_invalid_name
            extensions.any { it.equals(extension, ignoreCase = true) } -> AppStrings.ui_already_exists
            else -> null
        }
    }
}
