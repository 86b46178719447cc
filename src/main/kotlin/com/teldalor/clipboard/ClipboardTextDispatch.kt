/*
 * Closed set of outcomes a clipboard text snapshot can lead to, so callers can handle each with an
 * exhaustive when.
 */
package com.teldalor.clipboard

sealed interface ClipboardTextDispatch {

    data class ExistingPaths(val paths: List<String>) : ClipboardTextDispatch

    data class DownloadUrl(
        val url: String,
        val rawText: String,
    ) : ClipboardTextDispatch

    data class ShowContent(val rawText: String) : ClipboardTextDispatch

    data object Empty : ClipboardTextDispatch
}
