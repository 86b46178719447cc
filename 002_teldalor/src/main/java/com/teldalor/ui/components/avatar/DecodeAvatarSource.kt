package com.teldalor.ui.components.avatar

import androidx.compose.ui.graphics.ImageBitmap
import com.teldalor.image.decodeImage

/**
 * Decodes picked source bytes into an image; callers run it off the main thread.
 */
internal fun decodeAvatarSource(bytes: ByteArray): Result<ImageBitmap> =
    decodeImage(bytes)
