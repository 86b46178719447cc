/*
 * Carries an optional banner notification and the open and dismiss callbacks that receive it.
 */
package com.teldalor.ui.components.scaffold

import com.teldalor.ui.state.main.Notification

/**
 * By default there is no notification and both callbacks do nothing.
 */
data class AppScaffoldBannerUiState(
    val notification: Notification? = null,
    val onOpen: (Notification) -> Unit = {},
    val onDismiss: (Notification) -> Unit = {},
)
