/*
 * Adapts a per-item content-type lambda into an index-based function by looking each index up in
 * items.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.pro.domain.model.AppUpdate

private class ItemContentTypeFunction(
    private val contentType: (AppUpdate) -> Any?,
    private val items: List<AppUpdate>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
