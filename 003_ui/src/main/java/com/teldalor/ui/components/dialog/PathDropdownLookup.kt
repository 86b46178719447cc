/*
 * Bundles a parent path with a name filter as one private value.
 */
package com.teldalor.ui.components.dialog

private data class PathDropdownLookup(
    val parentPath: String,
    val nameFilter: String
)
