package com.teldalor.service.mcp.file

import com.teldalor.data.file.FileProtocol

/**
 * A disk files can be read from or written to: its [protocol] and the id of the device, share or
 * network ([sourceId], empty for the local disk).
 */
data class FileEndpointRef(
    val protocol: FileProtocol,
    val sourceId: String,
)
