/*
 * Supplies a content type for each grid index, and every index yields null, whatever role it
 * holds.
 */
package com.teldalor.ui.screen.device

import com.teldalor.data.device.DeviceRole

class DeviceRoleItemType(val items: List<DeviceRole>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return { _: Any, _: Any -> null }(index, item)
    }
}
