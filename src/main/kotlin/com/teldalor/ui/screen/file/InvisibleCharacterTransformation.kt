package com.teldalor.ui.screen.file

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows spaces as `·`, tabs as `→` and puts `¶` before each line break.
 */
object InvisibleCharacterTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        // breaksBefore[i]: line breaks before offset i, each of which adds one marker.
        val breaksBefore = IntArray(source.length + 1)
        val shown = StringBuilder(source.length + source.length / 16)
        source.forEachIndexed { i, c ->
            breaksBefore[i + 1] = breaksBefore[i] + if (c == '\n') 1 else 0
            when (c) {
                ' ' -> shown.append('·')
                '\t' -> shown.append('→')
                '\n' -> shown.append("¶\n")
                else -> shown.append(c)
            }
        }
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = offset + breaksBefore[offset.coerceIn(0, source.length)]

            override fun transformedToOriginal(offset: Int): Int {
                // The largest original offset whose transformed offset is not past the given one.
                var low = 0
                var high = source.length
                while (low < high) {
                    val mid = (low + high + 1) / 2
                    if (originalToTransformed(mid) <= offset) low = mid else high = mid - 1
                }
                return low
            }
        }
        return TransformedText(AnnotatedString(shown.toString()), mapping)
    }
}
