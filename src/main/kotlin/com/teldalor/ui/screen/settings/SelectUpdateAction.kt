/*
 * Binds one update to a selection callback, giving a no-argument handler that reports that update.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.pro.domain.model.AppUpdate

internal class SelectUpdateAction(
    private val onSelect: (AppUpdate) -> Unit,
    private val update: AppUpdate,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(update)
    }
}
