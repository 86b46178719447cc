package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import com.teldalor.db.FileFavorite

/**
 * Reads the filter state on every call, so a changed entry type filter applies without rebuilding
 * the matcher.
 */
private class EntryTypeMatcher(
    private val entryTypeFilter: MutableState<EntryTypeFilter>,
) : (FileFavorite) -> Boolean {
    override fun invoke(favorite: FileFavorite): Boolean {
        return matchesEntryType(entryTypeFilter, favorite)
    }
}
