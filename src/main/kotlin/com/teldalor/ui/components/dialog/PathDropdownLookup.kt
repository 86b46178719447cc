/*
 * Holds a parent path and a name filter as one value with field-by-field equality.
 */
package com.teldalor.ui.components.dialog

internal data class PathDropdownLookup(
    val parentPath: String,
    val nameFilter: String,
)
