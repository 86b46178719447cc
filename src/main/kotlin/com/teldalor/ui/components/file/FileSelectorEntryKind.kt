/*
 * Distinguishes file entries from directory entries, with no third kind.
 */
package com.teldalor.ui.components.file

enum class FileSelectorEntryKind {
    File,
    Directory
}
