/*
 * Adapts a per-role span function to the lazy grid's index-based span callback by looking up the
 * role at each index.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.teldalor.data.device.DeviceRole

class DeviceRoleItemSpan(
    val span: (LazyGridItemSpanScope, Int, DeviceRole) -> GridItemSpan,
    val items: List<DeviceRole>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    override fun invoke(itemScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The grid's span scope is passed through unchanged, so the wrapped function can still
        // read values such as the line span.
        return span(itemScope, index, items[index])
    }
}
