package com.teldalor.ui.components.drawer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.service.http.server.SocketClientIPEnum
import com.teldalor.service.http.server.getAllIPAddresses
import strings.AppStrings

/**
 * What the drawer's link-share section shows while the share server runs: where it listens, how
 * many files are shared and how many visitors are allowed, and its two actions.
 */
data class AppDrawerFileShareUiState(
    val isVisible: Boolean,
    val address: String,
    val port: Int,
    val filesCount: Int,
    val connectedDevicesCount: Int,
    val isStoppingService: Boolean,
    val onOpen: () -> Unit,
    val onStopService: () -> Unit,
)

/**
 * The first local IPv4 address that is up, else `localhost`.
 */
internal fun resolveAddress(): String = getAllIPAddresses(SocketClientIPEnum.IPV4_UP).firstOrNull() ?: "localhost"

internal fun setIsStoppingService(isStoppingService: MutableState<Boolean>, value: Boolean) {
    isStoppingService.value = value
}

internal fun shutdownHttpShareFileServer(httpShareFileServer: HttpShareFileServer) = httpShareFileServer.stop()

/**
 * The drawer's icons for the link-share section.
 */
enum class SolarIconType { Link, Server, Stop }

@Composable
fun SolarIcon(type: SolarIconType) {
    val icon = when (type) {
        SolarIconType.Link -> Icons.Filled.Link
        SolarIconType.Server -> Icons.Filled.Dns
        SolarIconType.Stop -> Icons.Filled.Stop
    }
    Icon(icon, contentDescription = if (type == SolarIconType.Stop) AppStrings.ui_close_service else null)
}
