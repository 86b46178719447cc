/*
 * Provides a Compose visual transformation that can swap in an invisible-character rendering and
 * then paint a background behind a stored selection. It first picks the base transform, then
 * clamps and orders the selection. It maps the selection's ends through that transform's offset
 * mapping and adds one background span to the transformed text.
 */
package com.teldalor.ui.screen.file

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import kotlin.ranges.coerceIn

class EditorTextVisualTransformation(
    private val showInvisibleCharacters: Boolean,
    private val persistentSelection: TextRange?,
    private val selectionBackground: Color,
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val transformedText =
            if (showInvisibleCharacters) {
                InvisibleCharacterTransformation.filter(text)
            } else {
                VisualTransformation.None.filter(text)
            }

        if (persistentSelection == null) {
            return transformedText
        }

        // The ends are ordered, then clamped to the text. With the selection (8, 3) on 5
        // characters, start becomes 3 and end becomes 5; clamping end to at least start keeps the
        // range non-negative.
        val start = minOf(persistentSelection.start, persistentSelection.end)
            .coerceIn(0, text.length)
        val end = maxOf(persistentSelection.start, persistentSelection.end)
            .coerceIn(start, text.length)
        // A collapsed selection has nothing to highlight.
        if (start == end) {
            return transformedText
        }

        // The span is applied to the transformed text, so original offsets must pass through the
        // same mapping.
        val transformedStart = transformedText.offsetMapping.originalToTransformed(start)
        val transformedEnd = transformedText.offsetMapping.originalToTransformed(end)
        // The builder starts from the transformed text, so the span is added on top of the styles
        // that text already carries.
        val decoratedText = AnnotatedString.Builder(transformedText.text).apply {
            addStyle(
                style = SpanStyle(background = selectionBackground),
                start = transformedStart,
                end = transformedEnd,
            )
        }.toAnnotatedString()

        // Only styling was added, so the base mapping stays valid.
        return TransformedText(
            text = decoratedText,
            offsetMapping = transformedText.offsetMapping,
        )
    }
}
