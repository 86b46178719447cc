/*
 * Implements the notification row's request callback as a function object. It holds the screen's
 * device state, navigator, coroutine scope, file share state, database and the two pending-request
 * holders, so a row only has to pass the request info and the chosen action.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.notification.RequestNotificationInfo
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope

/** Forwards a request action from a notification row to the screen's request handler. */
internal class NotificationRequestActionHandler(
    private val deviceState: DeviceState,
    private val navigator: AppNavigator,
    private val scope: CoroutineScope,
    private val fileShareState: FileShareState,
    private val database: TeldaLorDatabase,
    private val pendingRoleRequest: MutableState<PendingRoleRequest?>,
    private val pendingShareAutoApprove: MutableState<PendingShareAutoApprove?>,
) : (RequestNotificationInfo, RequestAction) -> Unit {
    /**
     * Each call passes the held dependencies, then the info and the action, to
     * handleRequestAction. The two MutableState holders are passed as the same instances the
     * screen gave this object.
     */
    override fun invoke(info: RequestNotificationInfo, action: RequestAction) = handleRequestAction(
        deviceState, navigator, scope, fileShareState, database,
        pendingRoleRequest, pendingShareAutoApprove, info, action
    )
}
