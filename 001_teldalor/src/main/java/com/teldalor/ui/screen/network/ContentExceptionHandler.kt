/*
 * Turns uncaught coroutine exceptions into snackbar messages. handleException launches a coroutine
 * in notificationScope that shows the exception message, or a generic connection-failed text when
 * the message is null.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

/**
 * It registers under the CoroutineExceptionHandler key, so adding it to a coroutine context
 * installs it as that context's handler.
 */
class ContentExceptionHandler(private val notificationScope: CoroutineScope, private val snackbarHostState: SnackbarHostState) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        notificationScope.launch {
            val msg = exception.message ?: AppStrings.ui_connection_failed
            showLatestSnackbar(snackbarHostState, msg)
        }
    }
}
