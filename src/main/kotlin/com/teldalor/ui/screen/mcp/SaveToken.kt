/*
 * Saves the token editor's result. The call either creates a new token or updates an existing one.
 * On success the editor closes and the list reloads; on failure the editor stays open and a
 * generic message appears.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.mcp.auth.McpOneTimeTokenSecret
import com.teldalor.service.mcp.auth.McpTokenRecord
import com.teldalor.service.mcp.auth.McpTokenRepository
import com.teldalor.service.mcp.auth.McpTokenScope
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

internal suspend fun saveToken(
    editingToken: McpTokenRecord?,
    tokenRepository: McpTokenRepository,
    name: String,
    scopes: Set<McpTokenScope>,
    oneTimeSecretState: MutableState<McpOneTimeTokenSecret?>,
    showTokenEditorState: MutableState<Boolean>,
    editingTokenState: MutableState<McpTokenRecord?>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    tokensState: MutableState<List<McpTokenRecord>>,
) {
    runCatching {
        // A null editingToken means create mode. Only creation returns a one-time secret, and it
        // is stored in state straight away.
        if (editingToken == null) {
            tokenRepository.create(name, scopes).also { oneTimeSecretState.value = it }
        } else {
            // Rename runs before setScopes. If setScopes throws, the new name stays saved while
            // the failure path runs.
            tokenRepository.rename(editingToken.lookupId, name)
            tokenRepository.setScopes(editingToken.lookupId, scopes)
            // Returning null leaves the one-time secret state unchanged on edits.
            null
        }
    }.onSuccess {
        // The editor is closed and the editing selection cleared before the list reloads.
        showTokenEditorState.value = false
        editingTokenState.value = null
        McpManageScreen.refreshTokens(scope, tokenRepository, snackbarHostState, tokensState)
    }.onFailure { exception ->
        McpManageScreen.showMessage(scope, snackbarHostState, AppStrings.ui_mcp_action_failed)
    }
}
