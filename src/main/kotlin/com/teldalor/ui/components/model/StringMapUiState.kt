package com.teldalor.ui.components.model

import androidx.compose.runtime.Immutable

/**
 * Immutable wrapper for a string-to-string map.
 */
@Immutable
data class StringMapUiState(
    val items: Map<String, String> = emptyMap(),
) {
    /**
     * Returns null when the key is absent; callers must handle a missing entry.
     */
    operator fun get(key: String): String? = items[key]
}
