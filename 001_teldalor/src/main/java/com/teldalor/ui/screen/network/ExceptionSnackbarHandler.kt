/*
 * Turns uncaught coroutine failures into snackbar messages: once installed in a coroutine context,
 * each exception it receives starts a new coroutine in notificationScope that shows the exception
 * on snackbarHostState.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ExceptionSnackbarHandler(
    key: CoroutineExceptionHandler.Key,
    private val notificationScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The failed coroutine's own context is ignored; the snackbar runs in the separate
        // notificationScope instead.
        notificationScope.launch { showExceptionSnackbar(snackbarHostState, exception) }
    }
}
