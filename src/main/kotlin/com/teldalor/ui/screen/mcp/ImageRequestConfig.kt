/*
 * Sets the request data and adds a ByteArrayFetcher factory so a raw ByteArray can be loaded as an
 * image.
 */
package com.teldalor.ui.screen.mcp

import com.seiko.imageloader.component.fetcher.ByteArrayFetcher
import com.seiko.imageloader.model.ImageRequestBuilder

internal class ImageRequestConfig(
    private val data: Any
) : (ImageRequestBuilder) -> Unit {
    override fun invoke(imageRequest: ImageRequestBuilder) {
        imageRequest.data(data)
        imageRequest.components {
            add(ByteArrayFetcher.Factory())
        }
    }
}
