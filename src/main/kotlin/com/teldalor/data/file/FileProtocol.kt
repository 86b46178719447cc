package com.teldalor.data.file

import kotlinx.serialization.Serializable

/**
 * Which kind of disk a file lives on: this machine, another device running the app, a share
 * published by a device, or a network storage.
 */
@Serializable
enum class FileProtocol {
    Local,
    Device,
    Network,
    Share,
}
