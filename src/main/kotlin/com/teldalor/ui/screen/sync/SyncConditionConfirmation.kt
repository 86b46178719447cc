/*
 * Bundles a set of sync run conditions with a parameterless callback.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.service.sync.SyncRunCondition

data class SyncConditionConfirmation(
    val conditions: Set<SyncRunCondition>,
    val run: () -> Unit,
)
