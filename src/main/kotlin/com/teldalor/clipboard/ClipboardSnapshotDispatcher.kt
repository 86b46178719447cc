/*
 * Maps parsed clipboard text and its resolved paths to a single dispatch action, checking the
 * cases in order.
 */
package com.teldalor.clipboard

fun dispatchClipboardTextSnapshot(
    parsed: ClipboardParseResult,
    resolvedPaths: List<String>,
): ClipboardTextDispatch = when {
    // Resolved paths win even when a URL was also parsed, and blank-only text falls through to
    // Empty.
    resolvedPaths.isNotEmpty() -> ClipboardTextDispatch.ExistingPaths(resolvedPaths)
    parsed.standaloneHttpUrl != null -> ClipboardTextDispatch.DownloadUrl(
        url = parsed.standaloneHttpUrl,
        rawText = parsed.rawText,
    )
    parsed.rawText.isNotBlank() -> ClipboardTextDispatch.ShowContent(parsed.rawText)
    else -> ClipboardTextDispatch.Empty
}
