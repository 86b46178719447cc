package com.teldalor.ignore

/**
 * One row of the sort menu's "ignore file type" list: a file-type filter's name and whether files
 * of that type are left out of listings.
 */
data class IgnoreFileMenuItem(
    val fileName: String,
    val enabled: Boolean,
)
