/*
 * Renders text with each non-overlapping, case-insensitive keyword match drawn bold in the
 * background colour on a primary fill. The keyword is matched literally, or as a pattern when
 * useRegex is set. An empty keyword, a missing match or an invalid pattern falls back to plain
 * Text.
 */
package com.teldalor.ui.components.text

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

@Composable
fun HighlightedText(
    text: String,
    keyword: String,
    useRegex: Boolean = false,
    modifier: Modifier = Modifier,
) {
  val highlightColor = MaterialTheme.colorScheme.primary

  val onHighlightColor = MaterialTheme.colorScheme.background

  // Plain mode checks for the keyword before building a regex. An empty keyword is rejected here
  // because it would match at every position.
  if (keyword.isEmpty() || (!useRegex && !text.contains(keyword, ignoreCase = true))) {
    Text(text = text, modifier = modifier)
    return
  }

  // An invalid user-supplied pattern yields null and the text is shown unhighlighted.
  val regex =
      when {
        useRegex -> runCatching { Regex(keyword, RegexOption.IGNORE_CASE) }.getOrNull()
        else -> Regex(Regex.escape(keyword), setOf(RegexOption.IGNORE_CASE))
      }

  if (regex == null) {
    Text(text = text, modifier = modifier)
  } else {

    val annotated =
        buildAnnotatedString {
          // last is the index just after the previous match, so the unstyled gap comes first. For
          // abcab with keyword ab this appends an empty gap, styled ab, c, styled ab, and then an
          // empty tail.
          var last = 0
          regex
              .findAll(text)
              .forEach { m ->
                append(text.substring(last, m.range.first))
                withStyle(
                        SpanStyle(
                            color = onHighlightColor,
                            fontWeight = FontWeight.Bold,
                            background = highlightColor,
                        )
                    ) {
                      append(m.value)
                    }
                // range.last is inclusive, hence the plus one.
                last = m.range.last + 1
              }
          append(text.substring(last))
        }

    Text(text = annotated, modifier = modifier)
  }
}
