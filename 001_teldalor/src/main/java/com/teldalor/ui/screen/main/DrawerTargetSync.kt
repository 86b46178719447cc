/*
 * Drives the modal drawer to match the expand flag, opening or closing it, and is skipped when the
 * modal drawer is off.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class DrawerTargetSync(
    private val useModalNavigationDrawer: Boolean,
    private val compactDrawerState: DrawerState,
    private val expandDrawer: State<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!useModalNavigationDrawer) return
        val target = if (expandDrawer.value) DrawerValue.Open else DrawerValue.Closed
        // Checking targetValue rather than currentValue skips a repeat call while the drawer
        // already animates toward that value.
        if (compactDrawerState.targetValue == target) return
        if (target == DrawerValue.Open) {
            compactDrawerState.open()
        } else {
            compactDrawerState.close()
        }
    }
}
