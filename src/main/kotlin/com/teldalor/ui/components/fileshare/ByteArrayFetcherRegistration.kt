/*
 * Supplies a component-registry callback that adds a byte-array fetcher, so requests built by
 * ImageRequestDataConfigurer can load raw QR image bytes.
 */
package com.teldalor.ui.components.fileshare

import com.seiko.imageloader.component.ComponentRegistryBuilder
import com.seiko.imageloader.component.fetcher.ByteArrayFetcher

/** Регистрирует загрузчик байтового изображения для QR-кода. */
internal object ByteArrayFetcherRegistration : (ComponentRegistryBuilder) -> Unit {
    override fun invoke(components: ComponentRegistryBuilder) {
        components.add(ByteArrayFetcher.Factory())
    }
}
