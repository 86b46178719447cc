package com.teldalor.data.main.share

import com.teldalor.data.main.DiskBase

/**
 * How a share is reached: [System] is the system's own share.
 */
enum class ShareProtocol {
    System,
}

/**
 * A share published by a device, or the system share: a disk of the file screen. The share area
 * fills the list of shares.
 */
data class Share(
    val id: String,
    override val name: String,
    val protocol: ShareProtocol,
    override val pathSeparator: String = "/",
) : DiskBase
