package com.teldalor.data.device

/**
 * A device role: the name a connected device is given its permissions under, and how many
 * path permissions it holds.
 */
data class DeviceRole(
    val id: Long,
    val name: String,
    val comment: String?,
    val sortOrder: Long,
    val devicePermissionCount: Long = 0,
)
