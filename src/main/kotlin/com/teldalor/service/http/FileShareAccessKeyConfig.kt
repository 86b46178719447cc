package com.teldalor.service.http

/**
 * The access key a visitor of a shared link must give: asked for only while [enabled].
 */
data class FileShareAccessKeyConfig(
    val enabled: Boolean = false,
    val value: String = "",
) {
    /**
     * Whether [value] can serve as a key.
     */
    fun hasValidValue(): Boolean = isValidFileShareAccessKeyValue(value)
}

/**
 * A key is valid when it is not empty and holds printable ASCII characters only.
 */
fun isValidFileShareAccessKeyValue(value: String): Boolean = value.isNotEmpty() && value.all { it in ' '..'~' }
