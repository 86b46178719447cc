/*
 * Turns one stored token on or off by its lookup id, then reloads the token list on success or
 * shows a generic failure snackbar.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.mcp.auth.McpTokenRecord
import com.teldalor.service.mcp.auth.McpTokenRepository
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

internal class McpSetTokenEnabled(
	private val repository: McpTokenRepository,
	private val token: McpTokenRecord,
	private val enabled: Boolean,
	private val scope: CoroutineScope,
	private val snackbarHostState: SnackbarHostState,
	private val tokensState: MutableState<List<McpTokenRecord>>,
) {
	suspend fun update() {
		// runCatching catches errors from setEnabled, so the refresh runs only after the change
		// succeeds.
		runCatching { repository.setEnabled(token.lookupId, enabled) }
			.onSuccess { McpManageScreen.refreshTokens(scope, repository, snackbarHostState, tokensState) }
			.onFailure { McpManageScreen.showMessage(scope, snackbarHostState, AppStrings.ui_mcp_action_failed) }
	}
}
