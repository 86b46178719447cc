package com.teldalor.ui.components.avatar

import androidx.compose.ui.graphics.ImageBitmap
import com.teldalor.image.ImageFormat
import com.teldalor.image.encodeImage
import com.teldalor.pro.presentation.screen.profile.DeliveredAvatarPicture

/**
 * Renders the edited picture as a 512 px square and encodes it as JPEG at quality 85.
 * Fails with [AvatarOutputTooLargeException] when the encoded bytes exceed [maxOutputBytes].
 */
fun prepareAvatarPicture(
    source: ImageBitmap,
    state: AvatarImageEditorState,
    cropSize: Float,
    maxOutputBytes: Long
): Result<DeliveredAvatarPicture> = runCatching {
    // A zero or negative limit fails here with IllegalArgumentException, caught by runCatching and
    // returned as a failure.
    require(maxOutputBytes > 0)
    val raster = renderAvatarImage(
        source = source,
        state = state,
        circleDiameter = cropSize,
        outputSideLength = 512
    )
    val encoded = encodeImage(raster, ImageFormat.Jpeg, 85).getOrThrow()
    // Size is checked only after encoding; quality stays fixed at 85, so an oversized result fails
    // instead of being re-encoded smaller.
    if (encoded.bytes.size > maxOutputBytes) {
        throw AvatarOutputTooLargeException(encoded.bytes.size, maxOutputBytes)
    }
    DeliveredAvatarPicture(bytes = encoded.bytes, contentType = encoded.contentType)
}
