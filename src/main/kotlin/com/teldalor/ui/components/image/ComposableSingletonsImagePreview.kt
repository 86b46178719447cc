/*
 * Keeps one reusable composable that draws the close icon in white, labelled with the shared close
 * string.
 */
package com.teldalor.ui.components.image

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import strings.AppStrings

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsImagePreview {
    /**
     * Built once with the object, so every caller shares this same lambda instance.
     */
    val closeIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = AppStrings.ui_close,
            tint = Color.White,
        )
    }
}
