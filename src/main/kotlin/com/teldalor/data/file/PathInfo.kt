package com.teldalor.data.file

/**
 * The root [path] of the current disk; breadcrumbs are joined onto it.
 */
data class PathInfo(val path: String)
