package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.mcp.auth.McpOneTimeTokenSecret
import com.teldalor.service.mcp.auth.McpTokenRecord
import com.teldalor.service.mcp.auth.McpTokenRepository
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

/**
 * Rotates one token's secret by its lookupId. On success it publishes the new one-time secret and
 * reloads the token list. Any thrown failure only shows a generic snackbar message.
 */
internal suspend fun rotateToken(
    token: McpTokenRecord,
    tokenRepository: McpTokenRepository,
    oneTimeSecretState: MutableState<McpOneTimeTokenSecret?>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    tokensState: MutableState<List<McpTokenRecord>>,
) {
    runCatching { tokenRepository.rotate(token.lookupId) }
        .onSuccess { rotated ->
            oneTimeSecretState.value = rotated
            McpManageScreen.refreshTokens(scope, tokenRepository, snackbarHostState, tokensState)
        }.onFailure { exception ->
            McpManageScreen.showMessage(scope, snackbarHostState, AppStrings.ui_mcp_action_failed)
        }
}
