package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import com.teldalor.db.FileRecent

/**
 * Reads the filter state on each call, so one instance keeps matching against the current filter
 * after it changes.
 */
internal class EntryTypeMatcher(private val entryTypeFilter: MutableState<EntryTypeFilter>) : (FileRecent) -> Boolean {
    override fun invoke(entry: FileRecent): Boolean {
        return matchesEntryType(entryTypeFilter, entry)
    }
}
