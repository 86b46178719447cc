/*
 * Lists three pin filters: All, Pinned and Unpinned.
 */
package com.teldalor.ui.screen.file

enum class FavoritePinFilter {
    All,
    Pinned,
    Unpinned,
}
