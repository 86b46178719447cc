package com.teldalor.ui.screen.device

/**
 * Whether every device that can be picked is picked; false when none can be picked.
 */
fun hasAllVisibleDevicesSelected(visibleDeviceIds: Set<String>, selectedDeviceIds: Set<String>): Boolean =
    visibleDeviceIds.isNotEmpty() && selectedDeviceIds.containsAll(visibleDeviceIds)
