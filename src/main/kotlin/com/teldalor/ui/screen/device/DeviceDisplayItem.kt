package com.teldalor.ui.screen.device

import com.russhwolf.settings.Settings
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.SocketDevice
import strings.AppStrings

/**
 * One card of the device screen: a saved device ([device]) with its server / client access, the
 * live outgoing connection ([socketDevice]) and whether it is connected to us.
 */
data class DeviceDisplayItem(
    val id: String,
    val name: String,
    val type: DeviceType,
    val device: Device? = null,
    val serverAccess: DeviceJoinDeviceRole? = null,
    val clientAccess: DeviceJoinDeviceRole? = null,
    val connectedServerDevices: List<DeviceJoinDeviceRole> = emptyList(),
    val socketDevice: SocketDevice? = null,
    val hasIncomingConnection: Boolean = false,
) {
    val displayName: String get() = name
    val deviceIds: List<String> get() = listOf(id)
    val databaseDeviceId: String? get() = device?.id
    val connectType: DeviceConnectType? get() = (serverAccess ?: clientAccess)?.connectType

    /** Saved devices can be selected, edited and deleted. */
    val isManageable: Boolean get() = device != null
    val isLocal: Boolean get() = false
    val isConnected: Boolean get() = socketDevice?.connectType == ConnectType.Connect
    val isOnline: Boolean get() = isConnected || hasIncomingConnection
    val isServer: Boolean get() = serverAccess != null
    val isClient: Boolean get() = !isServer && clientAccess != null
    val hasOutgoingConnection: Boolean get() = socketDevice != null
    val canCacheToServer: Boolean
        get() = clientAccess?.connectType == DeviceConnectType.AUTO_CONNECT || clientAccess?.connectType == DeviceConnectType.APPROVED
    val canReceiveCache: Boolean get() = isConnected
    val canEdit: Boolean get() = isManageable
    val canDelete: Boolean get() = isManageable
    val shouldShowConnectionActions: Boolean get() = hasOutgoingConnection || hasIncomingConnection
    val shouldShowOutgoingPermissionRow: Boolean get() = clientAccess != null

    /** What the outgoing connection's main button does now. */
    val primaryActionLabel: String
        get() = when (socketDevice?.connectType) {
            ConnectType.Connect -> AppStrings.ui_open
            ConnectType.Loading -> AppStrings.ui_cancel
            else -> AppStrings.ui_connect
        }
}

/**
 * The cards: one per saved device, then live socket devices and incoming peers not saved, kept
 * when their name holds [searchQuery] and their type is [deviceType] (null = any).
 */
fun buildDeviceDisplayItems(
    serverDevices: List<Device>,
    accessDevices: List<DeviceJoinDeviceRole>,
    connectedServerDevices: List<DeviceJoinDeviceRole>,
    socketDevices: List<SocketDevice>,
    incomingConnectedDevices: List<Device>,
    searchQuery: String,
    deviceType: DeviceType?,
): List<DeviceDisplayItem> {
    val incomingIds = incomingConnectedDevices.map { it.id }.toSet()
    val saved = serverDevices.map { device ->
        DeviceDisplayItem(
            id = device.id,
            name = device.name,
            type = runCatching { DeviceType.valueOf(device.type) }.getOrDefault(DeviceType.JVM),
            device = device,
            serverAccess = accessDevices.find { it.id == device.id && it.category == DeviceCategory.SERVER },
            clientAccess = accessDevices.find { it.id == device.id && it.category == DeviceCategory.CLIENT },
            connectedServerDevices = connectedServerDevices.filter { it.deviceId == device.id },
            socketDevice = socketDevices.find { it.id == device.id },
            hasIncomingConnection = device.id in incomingIds,
        )
    }
    val savedIds = saved.map { it.id }.toSet()
    val live = socketDevices.filter { it.id !in savedIds }.map {
        DeviceDisplayItem(it.id, it.name, it.deviceType, socketDevice = it, hasIncomingConnection = it.id in incomingIds)
    }
    val listedIds = savedIds + live.map { it.id }
    val incoming = incomingConnectedDevices.filter { it.id !in listedIds }.map {
        DeviceDisplayItem(
            id = it.id,
            name = it.name,
            type = runCatching { DeviceType.valueOf(it.type) }.getOrDefault(DeviceType.JVM),
            hasIncomingConnection = true,
        )
    }
    return (saved + live + incoming).filter { item ->
        item.name.contains(searchQuery.trim(), ignoreCase = true) && (deviceType == null || item.type == deviceType)
    }
}

/** The type filter's segments: all, then each type. */
val defaultDeviceTypeOptions: List<Pair<DeviceType?, String>> =
    listOf<Pair<DeviceType?, String>>(null to AppStrings.ui_all) + DeviceType.entries.map { it to it.name }

private const val SERVER_DEVICE_TYPE = "settings.device.serverDeviceType"

/** The type filter the device screen last chose, so a new screen starts with it (null = all). */
fun loadServerDeviceType(settings: Settings): DeviceType? =
    settings.getStringOrNull(SERVER_DEVICE_TYPE)?.let { runCatching { DeviceType.valueOf(it) }.getOrNull() }

fun saveServerDeviceType(settings: Settings, type: DeviceType?) =
    if (type == null) settings.remove(SERVER_DEVICE_TYPE) else settings.putString(SERVER_DEVICE_TYPE, type.name)

/** The connect types a server / client access may take, with their labels. */
val serverConnectTypeNameMap: Map<DeviceConnectType, String> = DeviceConnectType.entries.associateWith { it.displayText() }
val clientConnectTypeNameMap: Map<DeviceConnectType, String> = serverConnectTypeNameMap

/** This connect type's label. */
fun DeviceConnectType.displayText(): String = when (this) {
    DeviceConnectType.AUTO_CONNECT -> AppStrings.ui_device_auto_connect
    DeviceConnectType.APPROVED -> AppStrings.ui_device_approved
    DeviceConnectType.WAITING -> AppStrings.ui_device_waiting
    DeviceConnectType.REJECTED -> AppStrings.ui_device_rejected
    DeviceConnectType.PERMANENTLY_BANNED -> AppStrings.ui_device_banned
}
