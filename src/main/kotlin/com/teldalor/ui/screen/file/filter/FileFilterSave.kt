/*
 * Suspends while the filter state creates a filter from the given text.
 */
package com.teldalor.ui.screen.file.filter

import com.teldalor.ui.state.file.FileFilterState

suspend fun saveFilter(
    fileFilterState: FileFilterState,
    item: String
) {
    fileFilterState.createFilter(item)
}
