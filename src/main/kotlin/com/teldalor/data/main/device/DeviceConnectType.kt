package com.teldalor.data.main.device

/**
 * How a paired device may connect: at once ([AUTO_CONNECT], [APPROVED]), after asking
 * ([WAITING]), or not at all ([REJECTED], [PERMANENTLY_BANNED]).
 */
enum class DeviceConnectType { AUTO_CONNECT, APPROVED, WAITING, REJECTED, PERMANENTLY_BANNED }

/**
 * Which side of a pairing a record describes: [SERVER] what the peer may do here, [CLIENT] how
 * this device reaches the peer.
 */
enum class DeviceCategory { SERVER, CLIENT }
