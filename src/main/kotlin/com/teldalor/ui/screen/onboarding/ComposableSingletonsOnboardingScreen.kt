/*
 * Keeps two fixed composable lambdas in a singleton object. One shows the boot page text from
 * AppStrings, and the other shows a back arrow that mirrors in right-to-left layouts.
 */
package com.teldalor.ui.screen.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import strings.AppStrings

object `ComposableSingletons$OnboardingScreenKt` {
    internal val `lambda$2002514411`: @Composable () -> Unit = {
        Text(
            text = AppStrings.ui_boot_page,
        )
    }

    /**
     * The null contentDescription gives accessibility services no label for this icon.
     */
    internal val `lambda$779829899`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }
}
