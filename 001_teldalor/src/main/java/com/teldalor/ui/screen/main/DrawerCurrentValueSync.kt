/*
 * Mirrors the modal drawer's settled position into MainState by watching currentValue and passing
 * each distinct value to DrawerExpandSync.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.snapshotFlow
import com.teldalor.ui.state.main.MainState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

class DrawerCurrentValueSync(
    private val useModalNavigationDrawer: Boolean,
    private val compactDrawerState: DrawerState,
    private val mainState: MainState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When the modal drawer is off, the block returns at once and observes nothing.
        if (!useModalNavigationDrawer) return
        snapshotFlow { compactDrawerState.currentValue }
            .distinctUntilChanged()
            .collect(DrawerExpandSync(mainState))
    }
}
