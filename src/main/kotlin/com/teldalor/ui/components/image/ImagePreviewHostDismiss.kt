package com.teldalor.ui.components.image

/**
 * A zero-argument callable bound to one controller that forwards to its dismiss method.
 */
internal class ImagePreviewHostDismiss(
    private val controller: ImagePreviewController,
) : () -> Unit {
    override fun invoke() {
        controller.dismiss()
    }
}
