package com.teldalor.notification

import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.main.DeviceState

/**
 * The answers to a device's connect request from its notification.
 */
enum class DeviceRequestAction { ACCEPT_ROLE, DECLINE_ROLE, AUTO_APPROVE }

/**
 * Lets the waiting [socketDevice] in with [roleId], remembered as [connectionType].
 */
suspend fun handleDeviceConnectRequest(
    socketDevice: SocketDevice,
    connectionType: DeviceConnectType,
    database: TeldaLorDatabase,
    deviceState: DeviceState,
    roleId: Long,
) = deviceState.approveIncoming(socketDevice, connectionType, roleId)

/**
 * Declines the waiting [socketDevice], or lets it in without a role ([DeviceRequestAction.ACCEPT_ROLE])
 * or as auto-connect ([DeviceRequestAction.AUTO_APPROVE]).
 */
suspend fun handleDeviceRequest(
    socketDevice: SocketDevice,
    action: DeviceRequestAction,
    database: TeldaLorDatabase,
    deviceState: DeviceState,
) = when (action) {
    DeviceRequestAction.DECLINE_ROLE -> deviceState.declineIncoming(socketDevice)
    DeviceRequestAction.ACCEPT_ROLE -> handleDeviceConnectRequest(socketDevice, DeviceConnectType.APPROVED, database, deviceState, -1)
    DeviceRequestAction.AUTO_APPROVE -> handleDeviceConnectRequest(socketDevice, DeviceConnectType.AUTO_CONNECT, database, deviceState, -1)
}

/**
 * The answers to a device's share request from its notification.
 */
enum class DeviceShareRequestAction { AutoSave, AlwaysAsk, DeclineRequest }

/**
 * Answers the waiting send of [socketDevice] with [action]; taken files go to the sender's own
 * path, else [shareBaseSavePath].
 */
suspend fun handleDeviceShareRequest(
    socketDevice: SocketDevice,
    action: DeviceShareRequestAction,
    database: TeldaLorDatabase,
    deviceState: DeviceState,
    shareBaseSavePath: String,
) = deviceState.shareTransfer?.answer(socketDevice, action, shareBaseSavePath)
