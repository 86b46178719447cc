/*
 * Shows a full-window image preview for the controller's current request. Keyed states hold the
 * decoded bitmap, a failure flag, the zoom and the pan, and all of them reset when the request
 * changes. A launched effect reads the URL's bytes on the IO dispatcher and decodes them with
 * Skia, and the box shows a spinner, the image or a failure text. Wheel and pinch gestures write
 * the zoom and pan states, which a graphics layer applies. A translucent title bar with a close
 * button lies on top of the image.
 */
package com.teldalor.ui.components.image

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import strings.AppStrings
import java.net.URI
import kotlin.math.exp

/**
 * At 1 the image fits as laid out. Zoom never goes below this, and the pan snaps back to zero
 * there.
 */
private const val MIN_SCALE = 1f
private const val MAX_SCALE = 8f

/** [scale] held between the smallest (whole image) and largest zoom. */
internal fun coerceImagePreviewScale(scale: Float): Float = scale.coerceIn(MIN_SCALE, MAX_SCALE)

/** Zoom factor for a wheel movement: scrolling up enlarges, down shrinks, about 10% a step. */
internal fun imagePreviewWheelZoom(scrollY: Float): Float = exp(-scrollY * 0.1f)

/** The image's shift after a zoom to [scale] and a [pan]; at whole-image size it is centred. */
internal fun imagePreviewOffsetAfterTransform(scale: Float, offset: Offset, pan: Offset): Offset =
    if (scale <= MIN_SCALE) Offset.Zero else offset + pan

/**
 * Shows the image of the controller's request over the window, zoomed by wheel or pinch and
 * moved by dragging, until it is dismissed with the close button.
 */
@Composable
fun ImagePreviewHost(controller: ImagePreviewController, modifier: Modifier = Modifier) {
    // Nothing is drawn while the controller has no request.
    val request = controller.request ?: return
    // Keyed on the request, so a new request starts with no image, no failure, scale 1 and zero
    // offset.
    var image by remember(request) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(request) { mutableStateOf(false) }
    val scale = remember(request) { mutableFloatStateOf(1f) }
    val offset = remember(request) { mutableStateOf(Offset.Zero) }
    // Reruns only when the request changes. Any error from the URL, the stream or the decode gives
    // null instead of an exception.
    LaunchedEffect(request) {
        image = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = URI(request.url).toURL().openStream().use { it.readBytes() }
                org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
            }.getOrNull()
        }
        // Set only after the load finishes, so the spinner shows until then and the failure text
        // shows only after a real failed attempt.
        failed = image == null
    }
    Box(modifier.fillMaxSize().background(Color.Black)) {
        val bitmap = image
        // A bitmap wins over the failure flag, and the spinner covers the time before the load
        // ends.
        when {
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = request.title,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(request) { zoomOnScroll(scale, offset) }
                    .pointerInput(request) {
                        // The centroid and rotation are ignored, so zoom acts about the layer's
                        // transform origin, which is its centre by default.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale.floatValue = coerceImagePreviewScale(scale.floatValue * zoom)
                            // Uses the clamped scale, so pinching back to 1 also resets the pan.
                            offset.value = imagePreviewOffsetAfterTransform(scale.floatValue, offset.value, pan)
                        }
                    }
                    .graphicsLayer {
                        // Only the drawing is transformed and layout is unchanged, so the image
                        // can be drawn beyond the box edges.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
            )
            // Shown in white because the background is always black.
            failed -> Text(AppStrings.ui_loading_failed, Modifier.align(Alignment.Center), color = Color.White)
            else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        // Declared after the image in the Box, so it is drawn over the top edge of the picture.
        Row(
            Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                request.title,
                Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = ImagePreviewHostDismiss(controller), content = ComposableSingletonsImagePreview.closeIcon)
        }
    }
}
