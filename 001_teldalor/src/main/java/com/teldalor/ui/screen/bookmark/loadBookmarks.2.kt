package com.teldalor.ui.screen.bookmark

import com.teldalor.ui.state.file.FileBookmarkState

/**
 * Thin suspend wrapper so screen code reloads bookmarks through one entry point.
 */
suspend fun loadBookmarks(bookmarkState: FileBookmarkState) {
    bookmarkState.load()
}
