package com.teldalor.data.file

import com.teldalor.ui.state.file.FileShareStatus

/**
 * Which way a recorded share went: files this machine handed out, or files it received.
 */
enum class ShareHistoryDirection { OUTGOING, INCOMING }

/**
 * One recorded share: [files] (local paths) of [size] bytes went [direction] to or from the device
 * [deviceName]; [message] tells why it failed. [createdAt] is epoch milliseconds.
 */
data class FileShareHistory(
    val id: Long,
    val direction: ShareHistoryDirection,
    val deviceId: String,
    val deviceName: String,
    val deviceAddress: String,
    val files: List<String>,
    val size: Long,
    val status: FileShareStatus,
    val message: String?,
    val createdAt: Long,
)
