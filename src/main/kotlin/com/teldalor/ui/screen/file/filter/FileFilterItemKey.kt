package com.teldalor.ui.screen.file.filter

/**
 * Provides the content type for each item in the grid; every item has no content type.
 *
 * @property items The list of extensions shown in the grid.
 */
class FileFilterItemKey(private val items: List<String>) : (Int) -> Any? {
    /**
     * The lookup result is discarded, so the only effect is that an index outside items throws
     * before null is returned.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
