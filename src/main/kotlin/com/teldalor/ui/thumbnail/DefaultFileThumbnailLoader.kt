package com.teldalor.ui.thumbnail

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Rect
import java.io.File

/**
 * Makes small pictures of local image files for the listing, keeping the latest ones in memory.
 * [close] stops the work in progress.
 */
class DefaultFileThumbnailLoader(private val maxSize: Int = 160, private val cacheSize: Int = 200) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache = object : LinkedHashMap<String, ImageBitmap?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap?>): Boolean = size > cacheSize
    }

    /**
     * Whether [file] is a picture a thumbnail can be made of.
     */
    fun supports(file: FileSimpleInfo): Boolean =
        !file.isDirectory && file.protocol == FileProtocol.Local && file.mineType in IMAGE_EXTENSIONS

    /**
     * The thumbnail of [file], or null when it has none or cannot be read.
     */
    suspend fun load(file: FileSimpleInfo): ImageBitmap? {
        if (!supports(file)) return null
        val key = "${file.path}:${file.updatedDate}:${file.size}"
        synchronized(cache) { if (cache.containsKey(key)) return cache[key] }
        val bitmap = scope.async { runCatching { decode(File(file.path)) }.getOrNull() }.await()
        synchronized(cache) { cache[key] = bitmap }
        return bitmap
    }

    private fun decode(file: File): ImageBitmap {
        val image = Image.makeFromEncoded(file.readBytes())
        val scale = minOf(1f, maxSize.toFloat() / maxOf(image.width, image.height))
        val width = maxOf(1, (image.width * scale).toInt())
        val height = maxOf(1, (image.height * scale).toInt())
        val surface = Surface.makeRasterN32Premul(width, height)
        surface.canvas.drawImageRect(image, Rect.makeWH(width.toFloat(), height.toFloat()))
        return surface.makeImageSnapshot().toComposeImageBitmap()
    }

    fun close() {
        scope.cancel()
        synchronized(cache) { cache.clear() }
    }

    private companion object {
        val IMAGE_EXTENSIONS = setOf(".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp")
    }
}
