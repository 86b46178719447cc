package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.components.drawer.AppDrawerHeader
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.DeviceState
import strings.AppStrings

// Final part of FileShareScreen. It covers the other-devices section of the share list,
// with the item's key and content type.
// Members used from other parts:
//   @Composable private fun fileShareOtherDeviceHeader(deviceState: DeviceState, navigator: AppNavigator)
object FileShareScreen : AppScreenRoute {

    private fun LazyGridScope.fileShareOtherDeviceItems(
        showSectionDivider: Boolean,
        deviceStatusList: List<SocketDevice>,
        deviceState: DeviceState,
        navigator: AppNavigator
    ) {
        // The divider and header form one grid item, so they always scroll and recycle together.
        item {
            Column {
                if (showSectionDivider) {
                    // An empty deviceStatusList adds a 16.dp gap above the divider; otherwise the
                    // divider sits directly under the preceding content.
                    if (deviceStatusList.isEmpty()) {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
                AppDrawerHeader(
                    title = AppStrings.ui_share_other_devices,
                    // With a divider above, the header keeps its own default spacing
                    modifier = if (showSectionDivider) {
                        null
                    } else {
                        Modifier.padding(
                            start = 16.dp,
                            end = 16.dp,
                            bottom = 12.dp
                        )
                    },
                    trailingContent = {
                        fileShareOtherDeviceHeader(
                            deviceState = deviceState,
                            navigator = navigator
                        )
                    }
                )
            }
        }
    }

    /**
     * Lazy grid keys must be unique, so the transport type is joined to the id: the same id on two
     * transports still yields two distinct keys, e.g. id 7 gives "<transport>:7" for each
     * transport.
     */
    private fun fileShareOtherDeviceKey(device: SocketDevice): Any {
        val deviceId = device.id
        val transportType = device.transportType
        return "$transportType:$deviceId"
    }

    /**
     * Every device row shares one content type, so composed rows can be reused for any device.
     */
    private fun fileShareOtherDeviceContentType(it: SocketDevice): Any = "share-device"

}
