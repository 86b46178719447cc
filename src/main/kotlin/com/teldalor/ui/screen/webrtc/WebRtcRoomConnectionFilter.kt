/*
 * The choices for filtering peers by connection state, each carrying its own label string.
 */
package com.teldalor.ui.screen.webrtc

import strings.AppStrings

enum class WebRtcRoomConnectionFilter(val label: String) {
    All(AppStrings.ui_all),
    Connected(AppStrings.ui_connected),
    Unconnected(AppStrings.ui_not_connected)
}
