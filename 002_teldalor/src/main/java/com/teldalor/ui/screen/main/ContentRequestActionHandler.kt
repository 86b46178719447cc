/*
 * Builds a callback for request notifications that captures the screen's device, scope, file-share
 * and database objects plus both pending-request holders. Each notification and the action chosen
 * for it are forwarded to handleRequestAction.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.notification.RequestNotificationInfo
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.main.DeviceState

import kotlinx.coroutines.CoroutineScope

/**
 * The lambda keeps the same MutableState objects it was given, so any writes made through it reach
 * the state the caller observes.
 */
internal fun contentRequestActionHandler(
    deviceState: DeviceState,
    scope: CoroutineScope,
    fileShareState: FileShareState,
    database: TeldaLorDatabase,
    pendingRoleRequest: MutableState<PendingRoleRequest?>,
    pendingShareAutoApprove: MutableState<PendingShareAutoApprove?>,
): (RequestNotificationInfo, RequestAction) -> Unit =
    { info: RequestNotificationInfo,
      action: RequestAction,
      ->
        handleRequestAction(
            deviceState,
            scope,
            fileShareState,
            database,
            pendingRoleRequest,
            pendingShareAutoApprove,
            info,
            action,
        )
    }
