/*
 * Shows a 16 dp outlined icon for each kind of disk, with 4 dp of space before the path text that
 * follows it. It has no content description, so screen readers skip it. The `when` covers every
 * FileProtocol value, so adding a new protocol requires a branch here.
 */
package com.teldalor.data.file

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A small icon of the kind of disk, shown before a path.
 */
@Composable
fun FileProtocol.toIcon() {
    Icon(
        imageVector = when (this) {
            FileProtocol.Local -> Icons.Outlined.Computer
            FileProtocol.Device -> Icons.Outlined.Devices
            FileProtocol.Network -> Icons.Outlined.Cloud
            FileProtocol.Share -> Icons.Outlined.Share
        },
        contentDescription = null,
        modifier = Modifier.padding(end = 4.dp).size(16.dp),
    )
}
