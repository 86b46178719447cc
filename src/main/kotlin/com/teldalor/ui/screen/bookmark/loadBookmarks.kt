/*
 * Loads bookmarks by calling the state holder's load once.
 */
package com.teldalor.ui.screen.bookmark

import com.teldalor.ui.state.file.FileBookmarkState

suspend fun loadBookmarks(bookmarkState: FileBookmarkState) {
    bookmarkState.load()
}
