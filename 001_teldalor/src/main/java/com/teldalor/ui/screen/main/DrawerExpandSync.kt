/*
 * Turns each drawer value into the expand flag: Open gives true, any other value gives false.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.DrawerValue
import com.teldalor.ui.state.main.MainState
import kotlinx.coroutines.flow.FlowCollector

class DrawerExpandSync(
    private val mainState: MainState,
) : FlowCollector<DrawerValue> {
    override suspend fun emit(value: DrawerValue) {
        val expanded = value == DrawerValue.Open
        // Writing only on a change avoids redundant state updates.
        if (mainState.isExpandDrawer.value != expanded) {
            mainState.updateExpandDrawer(expanded)
        }
    }
}
