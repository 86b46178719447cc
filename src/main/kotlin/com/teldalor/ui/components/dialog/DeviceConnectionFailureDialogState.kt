package com.teldalor.ui.components.dialog

import strings.AppStrings

/**
 * What a connection failure dialog shows; by default only a confirm that dismisses it.
 */
data class DeviceConnectionFailureDialogState(
    val title: String,
    val message: String,
    val confirmText: String = AppStrings.ui_confirm,
    val dismissText: String? = null,
    val confirmAction: DeviceConnectionFailureDialogAction = DeviceConnectionFailureDialogAction.Dismiss,
)
