package com.teldalor.localization

import com.teldalor.data.device.DeviceRole

/**
 * The name to show for this role. The roles are the user's own (no built-in role rows are made), so
 * the stored name is shown as it is.
 */
fun DeviceRole.getLocalizedName(): String = name
