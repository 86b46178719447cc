/*
 * Refreshes bookmark state after a successful add by calling load again.
 */
package com.teldalor.ui.screen.bookmark

import com.teldalor.ui.state.file.FileBookmarkState

internal suspend fun reloadAfterAdd(bookmarkState: FileBookmarkState) {
    bookmarkState.load()
}
