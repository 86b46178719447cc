/*
 * Lists three entry type filters: All, FileOnly and FolderOnly.
 */
package com.teldalor.ui.screen.file

enum class EntryTypeFilter {
    All,
    FileOnly,
    FolderOnly,
}
