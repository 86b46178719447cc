/*
 * Pairs an image address with the title shown in its preview.
 */
package com.teldalor.ui.components.image

data class ImagePreviewRequest(
    val url: String,
    val title: String,
)
