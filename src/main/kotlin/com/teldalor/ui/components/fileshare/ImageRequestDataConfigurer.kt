package com.teldalor.ui.components.fileshare

import com.seiko.imageloader.model.ImageRequestBuilder

/**
 * Настраивает входные данные запроса изображения.
 *
 * @property data Данные изображения для загрузки.
 */
internal class ImageRequestDataConfigurer(private val data: Any?) : (ImageRequestBuilder) -> Unit {
    override fun invoke(imageRequest: ImageRequestBuilder) {
        imageRequest.data(data)
        // Without this registration, the ByteArray given to data() would have no fetcher able to
        // load it.
        imageRequest.components(ByteArrayFetcherRegistration)
    }
}
