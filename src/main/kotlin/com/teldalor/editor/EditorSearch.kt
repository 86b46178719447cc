package com.teldalor.editor

import kotlinx.serialization.Serializable

/**
 * What to look for. [pageIndex] limits the search to one page, [selection] further to a character
 * range of that page; both null search the whole file.
 */
data class EditorSearchRequest(
    val query: String,
    val matchCase: Boolean = false,
    val regex: Boolean = false,
    val pageIndex: Long? = null,
    val selection: IntRange? = null,
)

/**
 * One match: characters [start] until [end] of page [pageIndex], on line [lineNumber] (one-based),
 * with that line as [preview].
 */
data class EditorSearchResult(
    val pageIndex: Long,
    val start: Int,
    val end: Int,
    val lineNumber: Long,
    val preview: String,
)

/**
 * A search kept in the history, newest first.
 */
@Serializable
data class EditorSearchHistoryEntry(
    val query: String,
    val matchCase: Boolean = false,
    val regex: Boolean = false,
)

/**
 * Puts [replacement] in place of the matches of [search]; in regex mode `$1` names a group.
 */
data class EditorReplaceRequest(
    val search: EditorSearchRequest,
    val replacement: String,
)

/**
 * Result of a replacement: matches replaced, and overlapping matches left out of a replace-all.
 */
data class EditorReplaceResult(
    val replacedCount: Int,
    val skippedOverlappingCount: Int = 0,
)
