/*
 * Turns a per-role key function into an index-based key callback by passing the index and
 * items[index] to it.
 */
package com.teldalor.ui.screen.device

import com.teldalor.data.device.DeviceRole

class DeviceRoleItemKey(val key: (Int, DeviceRole) -> Any, val items: List<DeviceRole>) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
