/*
 * Holds one shared composable that draws the home screen for any route.
 */
package com.teldalor.ui.navigator

import androidx.compose.runtime.Composable
import com.teldalor.ui.navigation.AppRoute
import com.teldalor.ui.screen.main.HomeScreen

/**
 * Shared composable content for the home route.
 */
@Suppress("FunctionName", "ObjectPropertyName", "PrivatePropertyName")
object `ComposableSingletons$HomeNavigatorKt` {
    /**
     * The AppRoute parameter is ignored, so every route renders the same HomeScreen content.
     */
    internal val `lambda$1118160075`: @Composable (AppRoute) -> Unit = {
        HomeScreen.Content()
    }
}
