package com.teldalor.clipboard

/**
 * What the clipboard held: its texts and the paths of the files copied to it.
 */
data class ClipboardContent(
    val texts: List<String> = emptyList(),
    val filePaths: List<String> = emptyList(),
)

/**
 * A clipboard text read for opening: the whole text, and the URL when the text is nothing but one
 * http(s) URL.
 */
data class ClipboardParseResult(
    val rawText: String,
    val standaloneHttpUrl: String?,
)
