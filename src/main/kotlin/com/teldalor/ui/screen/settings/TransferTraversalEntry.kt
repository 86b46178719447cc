/*
 * Pairs a source file entry with a relative path string.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.data.file.FileSimpleInfo

internal data class TransferTraversalEntry(
    val source: FileSimpleInfo,
    val relativePath: String,
)
