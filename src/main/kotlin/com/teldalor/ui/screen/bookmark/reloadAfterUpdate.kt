/*
 * Refreshes bookmark state after a successful update by calling load again.
 */
package com.teldalor.ui.screen.bookmark

import com.teldalor.ui.state.file.FileBookmarkState

internal suspend fun reloadAfterUpdate(bookmarkState: FileBookmarkState) {
    bookmarkState.load()
}
