/*
 * Holds what McpManageScreen.requestLanAccess needs, so the LAN access toggle can be handed around
 * as a plain (Boolean) -> Unit callback. Each call forwards the captured objects unchanged, plus
 * the new switch value.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.mcp.McpServerSettings
import com.teldalor.service.mcp.McpServerSettingsStore
import com.teldalor.service.mcp.http.McpHttpServiceInterface
import com.teldalor.service.mcp.http.McpHttpServiceStatus
import kotlinx.coroutines.CoroutineScope

private class McpRequestLanAccess(
	private val settingsStore: McpServerSettingsStore,
	private val savedSettings: MutableState<McpServerSettings>,
	private val scope: CoroutineScope,
	private val snackbarHostState: SnackbarHostState,
	private val service: McpHttpServiceInterface,
	private val busy: MutableState<Boolean>,
	private val status: MutableState<McpHttpServiceStatus>,
) : (Boolean) -> Unit {
	/**
	 * This is not a suspend function, so a UI event handler can call it directly; requestLanAccess
	 * receives the scope along with the rest.
	 */
	override fun invoke(enabled: Boolean) {
		McpManageScreen.requestLanAccess(
			settingsStore,
			savedSettings,
			scope,
			snackbarHostState,
			service,
			busy,
			status,
			enabled,
		)
	}
}
