package com.teldalor.data.device

/**
 * A device role: the name a connected device is given its permissions under.
 */
data class DeviceRole(
    val id: Long,
    val name: String,
    val comment: String?,
    val sortOrder: Long,
)
