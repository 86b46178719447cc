/*
 * Draws a floating card that follows the pointer during a file drag, showing one file's icon and
 * name, a copy label and, for several files, an item count. FileDragPreview records its full-size
 * box's root position and size and the card's measured size, then passes these with the session's
 * pointer to fileDragPreviewOffset inside the absoluteOffset lambda. That function returns the
 * card's top-left corner in box pixels, clamped so the card stays inside the box.
 */
package com.teldalor.ui.components.file

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileDragSession
import strings.AppStrings
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun FileDragPreview(session: FileDragSession?, modifier: Modifier = Modifier) {
    // Nothing is drawn when there is no session, when it is external, or when it has no files, so
    // first() below cannot fail.
    if (session == null || session.external || session.files.isEmpty()) return
    // A chosen preview file is optional; without one the first dragged file stands for the group.
    val file = session.previewFile ?: session.files.first()
    val count = session.files.size
    // These three values stay zero until the first layout and size callbacks run, so the first
    // placement treats the card as zero-sized.
    var origin by remember { mutableStateOf(Offset.Zero) }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    var previewSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // The gap is converted to pixels because the offset function works entirely in pixels.
    val gap = with(density) { 32.dp.toPx() }

    Box(
        modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // Subtracting this root origin from the session pointer gives a box-local
                // position, which only holds if the session reports root coordinates.
                origin = it.positionInRoot()
                viewport = it.size
            },
        contentAlignment = AbsoluteAlignment.TopLeft
    ) {
        FileDragPreviewContent(
            file = file,
            count = count,
            modifier = Modifier
                .absoluteOffset {
                    // Touch drags use the beside-and-above placement; all other drags centre the
                    // card on the pointer.
                    fileDragPreviewOffset(
                        pointer = Offset(session.horizontal, session.vertical) - origin,
                        viewportSize = viewport,
                        previewSize = previewSize,
                        pointerGap = gap,
                        abovePointer = session.isTouch
                    )
                }
                .onSizeChanged { previewSize = it }
        )
    }
}

@Composable
fun FileDragPreviewContent(file: FileSimpleInfo, count: Int, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.medium
    // The 280 dp cap makes long names ellipsize, and merged semantics lets accessibility services
    // read the card as a single node.
    Row(
        modifier
            .widthIn(max = 280.dp)
            .shadow(8.dp, shape)
            .background(colors.surfaceContainerHigh.copy(alpha = .96f), shape)
            .border(1.dp, colors.outlineVariant, shape)
            .semantics(mergeDescendants = true) {}
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content colour is set so any default colour inside the icon matches the name text.
        CompositionLocalProvider(LocalContentColor provides colors.onSurface) { FileIcon(file, Modifier.size(32.dp)) }
        // Weight without fill lets the text column shrink to the space left after the icon without
        // stretching the card.
        Column(
            Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                file.name,
                color = colors.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon has no description because the label beside it already says the same
                // thing.
                Icon(Icons.Outlined.ContentCopy, null, Modifier.size(16.dp), tint = colors.onSurfaceVariant)
                Text(
                    AppStrings.ui_copy,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                // The count appears only for multi-file drags; a single file shows just the copy
                // label.
                if (count > 1) {
                    Text(
                        AppStrings.ui_arg0_items.format(count.toString()),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}

/**
 * Places the preview beside and above the pointer when [abovePointer] is set, flipping sides to stay
 * on screen; otherwise centres it on the pointer. The result is clamped to the viewport.
 */
fun fileDragPreviewOffset(
    pointer: Offset,
    viewportSize: IntSize,
    previewSize: IntSize,
    pointerGap: Float,
    abovePointer: Boolean
): IntOffset {
    val x: Float; val y: Float
    if (abovePointer) {
        val right = pointer.x + pointerGap
        val left = pointer.x - pointerGap - previewSize.width
        val below = pointer.y + pointerGap
        val above = pointer.y - pointerGap - previewSize.height
        // The left side is not checked for room; clamping below handles it. Example: viewport 1000
        // wide, card 200, gap 32, pointer x 900 gives right 932, which overflows, so left 668 is
        // used.
        x = if (right + previewSize.width <= viewportSize.width) right else left
        // Example: pointer y 100, card height 80, gap 32 gives above -12, so the card goes below
        // at 132.
        y = if (above >= 0) above else below
    } else {
        // Example: pointer (500, 400) and card 200 by 80 give (400, 360).
        x = pointer.x - previewSize.width / 2f
        y = pointer.y - previewSize.height / 2f
    }
    // If the card is larger than the viewport the range would be negative and coerceIn would
    // throw, so it is floored at 0 and the card is pinned to the top-left.
    val maxX = (viewportSize.width - previewSize.width).coerceAtLeast(0)
    val maxY = (viewportSize.height - previewSize.height).coerceAtLeast(0)
    // Rounding happens before clamping, so a position of -12.4 becomes -12 and then 0.
    return IntOffset(x.roundToInt().coerceIn(0, maxX), y.roundToInt().coerceIn(0, maxY))
}
