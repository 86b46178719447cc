package com.teldalor.ui.components.image

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A zero-argument callable bound to one controller that forwards to its dismiss method and carries
 * that method's name and signature.
 */
internal class ImagePreviewHostDismiss(
    receiver: Any,
) : FunctionReferenceImpl(
        0,
        receiver,
        ImagePreviewController::class.java,
        "dismiss",
        "dismiss()V",
        0,
    ),
    () -> Unit {
    override fun invoke() {
        (receiver as ImagePreviewController).dismiss()
    }
}
