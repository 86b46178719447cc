/*
 * Wraps an entry-type filter held in Compose state as predicates for favorites and for recent
 * entries. Each predicate delegates to matchesEntryType.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import com.teldalor.db.FileFavorite
import com.teldalor.db.FileRecent

internal class EntryTypeMatcher(
    private val entryTypeFilter: MutableState<EntryTypeFilter>,
) : (FileFavorite) -> Boolean {
    override fun invoke(favorite: FileFavorite): Boolean {
        // Passes the MutableState itself rather than a snapshot of its value.
        return matchesEntryType(entryTypeFilter, favorite)
    }
}

internal class RecentEntryTypeMatcher(private val entryTypeFilter: MutableState<EntryTypeFilter>) : (FileRecent) -> Boolean {
    override fun invoke(entry: FileRecent): Boolean {
        return matchesEntryType(entryTypeFilter, entry)
    }
}
