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
internal fun McpServerLifecycleEffect(lifecycle: McpHttpServiceLifecycle) {
    // This scope is created once per lifecycle instance and is not tied to the composition, so the
    // closing work can outlive it.
    val effectScope = remember(lifecycle) {
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    // Re-entering foreground happens again whenever a different lifecycle instance is passed.
    LaunchedEffect(lifecycle) {
        lifecycle.enterForeground()
    }

    DisposableEffect(effectScope) {
        onDispose {
            // The composition is gone here, so the shutdown runs on the remembered scope.
            effectScope.launch {
                lifecycle.onAppClosing()
                // The scope is cancelled only after closing finishes, so the shutdown is not cut
                // short.
                effectScope.cancel()
            }
        }
    }
}
