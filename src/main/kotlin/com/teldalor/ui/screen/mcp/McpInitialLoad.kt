/*
 * Fills the screen's starting state by reading the service status and then the token list, writing
 * each into its MutableState.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.runtime.MutableState
import com.teldalor.service.mcp.auth.McpTokenRecord
import com.teldalor.service.mcp.auth.McpTokenRepository
import com.teldalor.service.mcp.http.McpHttpServiceInterface
import com.teldalor.service.mcp.http.McpHttpServiceStatus

internal class McpInitialLoad(
	private val service: McpHttpServiceInterface,
	private val statusState: MutableState<McpHttpServiceStatus>,
	private val repository: McpTokenRepository,
	private val tokensState: MutableState<List<McpTokenRecord>>,
) {
	suspend fun load() {
		statusState.value = service.status()
		// A failed list read yields an empty list; the status call above is not wrapped, so its
		// errors still propagate.
		val tokens = runCatching { repository.list() }
			.getOrElse { emptyList() }
		tokensState.value = tokens
	}
}
