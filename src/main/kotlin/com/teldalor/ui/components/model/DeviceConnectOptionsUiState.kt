package com.teldalor.ui.components.model

import androidx.compose.runtime.Immutable
import com.teldalor.data.main.device.DeviceConnectType

/**
 * The connect types an access dialog offers, each with its label.
 */
@Immutable
data class DeviceConnectOptionsUiState(val options: List<Pair<DeviceConnectType, String>> = emptyList())

fun buildDeviceConnectOptionsUiState(names: Map<DeviceConnectType, String>): DeviceConnectOptionsUiState =
    DeviceConnectOptionsUiState(names.toList())
