package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.DeviceState

class FileShareScreen : AppScreenRoute {

    override val key = "FileShareScreen"

    @Composable
    override fun Content() {
        val screenModel = rememberViewModelScreenModel<FileShareScreenModel>()
        val navigator = rememberAppNavigator()

        FileShareScreenContent(screenModel, navigator)
    }


    // Row of action icons (add device, manage, history) shown with the other-device items.
    @Composable
    private fun FileShareActions(deviceState: DeviceState, navigator: AppNavigator) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The clip comes before clickable so the press ripple stays inside the rounded shape.
            // The click lambda is remembered per deviceState, so recomposition reuses the same
            // handler. Tapping only sets the device-add flag rather than navigating.
            Icon(
                Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier
                    .clip(RoundedCornerShape(25.dp))
                    .clickable(onClick = remember(deviceState) {
                        { deviceState.updateDeviceAdd(true) }
                    }),
            )
            Spacer(
                Modifier.width(8.dp)
            )
            // Each tap pushes a new FileShareManageScreen instance. The handler is rebuilt only
            // when navigator changes.
            Icon(
                Icons.Default.Settings,
                contentDescription = null,
                modifier = Modifier
                    .clickable(onClick = remember(navigator) {
                        { navigator.push(FileShareManageScreen()) }
                    }),
            )
            Spacer(
                Modifier.width(8.dp)
            )
            // This follows the settings icon pattern, but without a clip, so its ripple is
            // unclipped.
            Icon(
                Icons.Default.History,
                contentDescription = null,
                modifier = Modifier
                    .clickable(onClick = remember(navigator) {
                        { navigator.push(FileShareHistoryScreen()) }
                    }),
            )
        }

    }
}
