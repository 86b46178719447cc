/*
 * Adapts a per-item key lambda into an index-based function, resolving each index against items.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.pro.domain.model.AppUpdate

private class ItemKeyFunction(
    private val key: (AppUpdate) -> Any,
    private val items: List<AppUpdate>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
