package com.teldalor

import androidx.compose.runtime.Composable

/**
 * Provides the account's screen-wide values to [content]. Signed out (the only state the account
 * stand-in knows) there are none, so it passes [content] through.
 */
@Composable
fun ProContentProviders(content: @Composable () -> Unit) {
    content()
}
