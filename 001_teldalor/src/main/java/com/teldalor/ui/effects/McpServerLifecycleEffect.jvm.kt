package com.teldalor.ui.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import com.teldalor.service.mcp.http.McpHttpServiceLifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Composable
actual fun McpServerLifecycleEffect(
    lifecycle: McpHttpServiceLifecycle,
) {
    // A dedicated scope so the suspend teardown launched from onDispose can still run;
    // it cancels itself once that teardown has completed.
    val effectScope: CoroutineScope = remember(lifecycle) {
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    // Keyed on lifecycle, so a new instance gets enterForeground again.
    LaunchedEffect(lifecycle) {
        lifecycle.enterForeground()
    }

    // Keyed on the remembered scope, so this disposes only when the effect leaves composition or the
    // lifecycle instance changes, not on recomposition.
    DisposableEffect(effectScope) {
        onDispose {
            effectScope
                .launch {
                    lifecycle.enterBackground()
                }
                .invokeOnCompletion {
                    // Cancelling here, after the teardown has finished, ends the scope without
                    // interrupting the pending enterBackground call.
                    effectScope.cancel()
                }
        }
    }
}
