/*
 * Builds a deletion action for one MCP token and hands it to the confirmation flow. The snackbar
 * host is passed on to both steps.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.mcp.auth.McpTokenRecord
import com.teldalor.service.mcp.auth.McpTokenRepository
import kotlinx.coroutines.CoroutineScope

private suspend fun confirmTokenDeletion(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    tokenRepository: McpTokenRepository,
    token: McpTokenRecord,
    refreshScope: CoroutineScope,
    tokensState: MutableState<List<McpTokenRecord>>,
) {
    // Only the action value is built here, from the token, repository, both coroutine scopes,
    // snackbar host and the token list state.
    val onDelete = tokenDeletionAction(
        scope = scope,
        tokenRepository = tokenRepository,
        token = token,
        refreshScope = refreshScope,
        snackbarHostState = snackbarHostState,
        tokensState = tokensState,
    )
    // The confirmation step receives the action alongside the same snackbar host.
    confirmMcpTokenDeletion(snackbarHostState, onDelete)
}
