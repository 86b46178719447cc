/*
 * Builds a no-argument callback that opens the platform settings for one permission.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.permission.PlatformPermission
import com.teldalor.permission.PlatformPermissionProvider

internal inline fun openPermissionSettingsAction(
    permission: PlatformPermission,
): () -> Unit = {
    PlatformPermissionProvider.openSettings(permission)
}
