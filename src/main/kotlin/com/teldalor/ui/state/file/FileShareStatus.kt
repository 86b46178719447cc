package com.teldalor.ui.state.file

import com.teldalor.data.file.FileSimpleInfo

/**
 * Where one share stands: waiting for the other side, being sent, done, refused or failed.
 */
enum class FileShareStatus { WAITING, SENDING, COMPLETED, REJECTED, ERROR }

/**
 * How the share sheet hands the list out: nothing chosen yet, a link visitor, another device, or
 * the system.
 */
enum class FileShareType { NONE, LINK, DEVICE, SYSTEM }

/**
 * The tabs of link-share visitors: waiting for an answer, allowed, rejected.
 */
enum class FileShareLikeCategory { WAITING, RUNNING, REJECTED }

/**
 * What one allowed link-share visitor may do: see [files], upload while [allowUpload].
 * [allowHidden] holds the share sheet's "hide file" flag: while it is on, hidden entries inside
 * shared folders are left out of the visitor's listing.
 */
data class LinkShareAccess(
    val allowHidden: Boolean,
    val allowUpload: Boolean,
    val files: List<FileSimpleInfo>,
)
