package com.teldalor.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tells who serves other devices that roles or their permissions were changed, so they read the
 * rules again: [roleConfigurationVersion] counts up on each change.
 */
object SyncSnapshotChangeNotifier {
    private val roleVersion = MutableStateFlow(0L)
    val roleConfigurationVersion: StateFlow<Long> = roleVersion.asStateFlow()

    fun onRoleConfigurationChanged() {
        roleVersion.update { it + 1 }
    }
}
