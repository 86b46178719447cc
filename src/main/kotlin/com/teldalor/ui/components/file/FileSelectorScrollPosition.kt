/*
 * Holds a list scroll position as an item index plus offset.
 */
package com.teldalor.ui.components.file

internal data class FileSelectorScrollPosition(
    val index: Int,
    val offset: Int
)
