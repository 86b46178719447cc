package com.teldalor.ui.components.model

import androidx.compose.runtime.Immutable
import com.teldalor.data.device.DeviceRole
import com.teldalor.localization.getLocalizedName

/**
 * One role a role dialog offers: its id and the name to show.
 */
@Immutable
data class DeviceRoleOption(val id: Long, val name: String)

/**
 * The roles a role dialog offers, in order.
 */
@Immutable
data class DeviceRoleOptionsUiState(val roles: List<DeviceRoleOption> = emptyList())

/**
 * The options for [roles], each under its shown name.
 */
fun buildDeviceRoleOptionsUiState(roles: List<DeviceRole>): DeviceRoleOptionsUiState =
    DeviceRoleOptionsUiState(roles.map { DeviceRoleOption(it.id, it.getLocalizedName()) })
