package com.teldalor.service.data

import com.teldalor.data.main.device.DeviceType

/**
 * Connection state of another TeldaLor instance, as the share screen labels it.
 */
enum class ConnectType { Connect, Loading, Fail, UnConnect, New, Rejected }

/**
 * Another TeldaLor instance that files can be pushed to. The devices area discovers and connects
 * these; the share screen only lists them. [httpsPort] is its device server's port on [host];
 * [accessKey] tells that it asks for an access key to pair.
 */
data class SocketDevice(
    val id: String,
    val name: String,
    val host: String,
    val deviceType: DeviceType,
    val connectType: ConnectType = ConnectType.New,
    val transportType: String = "socket",
    val httpsPort: Int = 0,
    val accessKey: Boolean = false,
) {
    val type: DeviceType get() = deviceType
}
