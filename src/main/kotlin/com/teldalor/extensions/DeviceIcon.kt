/*
 * Gives each DeviceType a Material icon and draws it as a Compose Icon.
 */
package com.teldalor.extensions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.teldalor.data.main.device.DeviceType

/**
 * The icon of a device's platform.
 */
@Composable
fun DeviceType.DeviceIcon(modifier: Modifier = Modifier) {
    // The type's name is used as the content description, so screen readers hear that name as it
    // stands.
    Icon(icon, contentDescription = name, modifier = modifier)
}

/**
 * The picture of a device's platform.
 */
val DeviceType.icon: ImageVector
    get() = when (this) {
        // With no else branch this when must cover every DeviceType, so a new type won't compile
        // until it gets an icon here.
        DeviceType.JVM -> Icons.Default.Computer
        DeviceType.Android -> Icons.Default.PhoneAndroid
        DeviceType.IOS -> Icons.Default.PhoneIphone
        DeviceType.JS -> Icons.Default.Language
    }
