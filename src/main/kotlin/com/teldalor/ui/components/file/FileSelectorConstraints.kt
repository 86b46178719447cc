package com.teldalor.ui.components.file

/**
 * Which kinds of entries a file selector lets the user pick.
 */
data class FileSelectorConstraints(
    val selectableKinds: Set<FileSelectorEntryKind> = FileSelectorEntryKind.entries.toSet(),
)

/**
 * Why a constraint turned an entry down.
 */
enum class FileSelectorConstraintViolation {
    KindNotSelectable,
}
