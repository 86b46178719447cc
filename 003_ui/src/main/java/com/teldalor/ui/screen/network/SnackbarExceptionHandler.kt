package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import strings.AppStrings

/**
 * Reports uncaught coroutine errors as a snackbar message.
 */
class SnackbarExceptionHandler(
    private val notificationScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {

    /**
     * Any uncaught exception from a coroutine whose context holds this element becomes a snackbar
     * message. Showing the snackbar suspends, so it is launched in the separate notification
     * scope.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        notificationScope.launch {
            // An exception without a message shows the generic connection-failure text instead.
            snackbarHostState.showLatestSnackbar(exception.message ?: AppStrings.ui_connection_failed)
        }
    }
}
