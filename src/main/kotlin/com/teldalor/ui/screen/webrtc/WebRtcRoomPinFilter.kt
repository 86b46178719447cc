/*
 * Defines the three pin filters, each paired with its display label from AppStrings.
 */
package com.teldalor.ui.screen.webrtc

import strings.AppStrings

internal enum class WebRtcRoomPinFilter(
    val label: String,
) {
    All(label = AppStrings.ui_all),
    Pinned(label = AppStrings.ui_pinned),
    Unpinned(label = AppStrings.ui_not_pinned),
}
