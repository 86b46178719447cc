/*
 * Wraps a Material Scaffold so every screen shows the app-wide notification banner above its own
 * top bar. The banner's notification and its dismiss and open callbacks come from a composition
 * local, so a screen passing a top bar needs to know nothing of them. Because the banner sits
 * inside the Scaffold's top bar slot, the padding handed to content already includes the banner's
 * height.
 */
package com.teldalor.ui.components.scaffold

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import strings.AppStrings

/**
 * A static local, so providing a new value recomposes everything under the provider, not only its
 * readers. Without a provider, a default-constructed state is used.
 */
val LocalAppScaffoldBannerUiState = staticCompositionLocalOf { AppScaffoldBannerUiState() }

/**
 * The app's screen frame: a Material Scaffold with the notification banner of
 * [LocalAppScaffoldBannerUiState] above the screen's own top bar.
 */
@Composable
fun AppScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    val banner = LocalAppScaffoldBannerUiState.current
    Scaffold(
        modifier = modifier,
        topBar = {
            Column {
                // With no notification the banner is left out, and only the screen's top bar is
                // placed.
                banner.notification?.let { notification ->
                    Surface(color = MaterialTheme.colorScheme.tertiaryContainer) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weight gives the text column the space left after the two
                            // buttons, so a long title ellipsizes instead of pushing the buttons
                            // out.
                            Column(Modifier.weight(1f)) {
                                Text(notification.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A blank text gets no second line, so the banner stays one line
                                // tall.
                                if (notification.text.isNotBlank()) {
                                    Text(notification.text, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                            // Both buttons hand the shown notification back to the banner state,
                            // which decides what ignoring or viewing does.
                            TextButton(onClick = { banner.onDismiss(notification) }) { Text(AppStrings.ui_ignore) }
                            TextButton(onClick = { banner.onOpen(notification) }) { Text(AppStrings.ui_view) }
                        }
                    }
                }
                topBar()
            }
        },
        bottomBar = bottomBar,
        snackbarHost = snackbarHost,
        floatingActionButton = floatingActionButton,
        content = content,
    )
}
