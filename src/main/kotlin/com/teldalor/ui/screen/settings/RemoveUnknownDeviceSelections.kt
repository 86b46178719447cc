/*
 * Drops device selections and per-device remote target directories whose ids no longer match any
 * device in the given list.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.teldalor.data.main.device.Device

/**
 * 删除已经不存在的设备选择。
 */
internal fun removeUnknownDeviceSelections(
    selectedDeviceIds: SnapshotStateList<String>,
    remoteTargetDirectories: SnapshotStateMap<String, String>,
    devices: List<Device>,
) {
    // A set keeps each membership check cheap while both collections are filtered.
    val knownDeviceIds = devices.mapTo(mutableSetOf()) { device -> device.id }
    selectedDeviceIds.removeAll { deviceId -> deviceId !in knownDeviceIds }
    remoteTargetDirectories.keys.removeAll { deviceId -> deviceId !in knownDeviceIds }
}
