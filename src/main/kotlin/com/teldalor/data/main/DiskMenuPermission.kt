package com.teldalor.data.main

/**
 * What the item menu may offer on a disk: [read] opens, copies and shows entries, [write]
 * pastes, moves, renames and deletes.
 */
data class DiskMenuPermission(
    val read: Boolean = true,
    val write: Boolean = true,
)
