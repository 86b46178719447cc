/*
 * Stops the file share HTTP server on the Default dispatcher, then drops link share runtime
 * authorizations, raising a stopping flag for the duration.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.runtime.MutableState
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.ui.state.file.FileShareState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stopFileShareServer(
    fileShareState: FileShareState,
    isStoppingService: MutableState<Boolean>,
    httpShareFileServer: HttpShareFileServer
) {
    setIsStoppingService(isStoppingService, true)
    try {
        withContext(Dispatchers.Default) {
            shutdownHttpShareFileServer(httpShareFileServer)
        }
        // Reached only after the shutdown returns, so if the shutdown throws, the authorizations
        // are left unchanged.
        fileShareState.clearLinkShareRuntimeAuthorizations()
    } finally {
        setIsStoppingService(isStoppingService, false)
    }
}
