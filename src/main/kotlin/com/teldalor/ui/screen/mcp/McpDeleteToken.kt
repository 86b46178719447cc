/*
 * Deletes one stored token by its lookup id, then either reloads the token list into the shared UI
 * state or shows a generic failure snackbar.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.mcp.auth.McpTokenRecord
import com.teldalor.service.mcp.auth.McpTokenRepository
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

internal class McpDeleteToken(
	private val repository: McpTokenRepository,
	private val token: McpTokenRecord,
	private val scope: CoroutineScope,
	private val snackbarHostState: SnackbarHostState,
	private val tokensState: MutableState<List<McpTokenRecord>>,
) {
	suspend fun delete() {
		// runCatching routes a thrown delete error to the failure branch, so the list is refreshed
		// only after the delete succeeds.
		runCatching { repository.delete(token.lookupId) }
			.onSuccess { McpManageScreen.refreshTokens(scope, repository, snackbarHostState, tokensState) }
			.onFailure { McpManageScreen.showMessage(scope, snackbarHostState, AppStrings.ui_mcp_action_failed) }
	}
}
