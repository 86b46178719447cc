package com.teldalor.localization

import com.teldalor.data.device.DeviceRole
import com.teldalor.db.DevicePermission

/**
 * The name to show for this role. The roles are the user's own (no built-in role rows are made), so
 * the stored name is shown as it is.
 */
fun DeviceRole.getLocalizedName(): String = name

/**
 * The comment to show for this role: the stored one, as for the name.
 */
fun DeviceRole.getLocalizedComment(): String? = comment

/**
 * The comment to show for this permission: the stored one (no built-in permission rows are made).
 */
fun DevicePermission.getLocalizedComment(): String? = comment
