/*
 * Pairs a start index with a length as a value type with structural equality.
 */
package com.teldalor.ui.screen.file

data class EditorSearchMatch(
    val start: Int,
    val length: Int,
)
