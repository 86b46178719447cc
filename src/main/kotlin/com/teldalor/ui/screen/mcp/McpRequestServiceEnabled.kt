/*
 * Holds what McpManageScreen.requestServiceEnabled needs, so the service on/off toggle can be
 * passed as a plain (Boolean) -> Unit callback that forwards the captured state and the new value.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.mcp.McpServerSettings
import com.teldalor.service.mcp.McpServerSettingsStore
import com.teldalor.service.mcp.http.McpHttpServiceInterface
import com.teldalor.service.mcp.http.McpHttpServiceStatus
import kotlinx.coroutines.CoroutineScope

private class McpRequestServiceEnabled(
	private val settingsStore: McpServerSettingsStore,
	private val savedSettings: MutableState<McpServerSettings>,
	private val service: McpHttpServiceInterface,
	private val scope: CoroutineScope,
	private val busy: MutableState<Boolean>,
	private val status: MutableState<McpHttpServiceStatus>,
	private val snackbarHostState: SnackbarHostState,
) : (Boolean) -> Unit {
	override fun invoke(enabled: Boolean) {
		// The argument order here differs from the LAN access callback and must match
		// requestServiceEnabled's own parameter list.
		McpManageScreen.requestServiceEnabled(
			settingsStore,
			savedSettings,
			service,
			scope,
			busy,
			status,
			snackbarHostState,
			enabled,
		)
	}
}
