/*
 * Submits the copy request and stores which destinations were accepted. When everything is
 * accepted, it posts a notification and closes the page. A partial result or a failure keeps the
 * page open and shows a message.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationDisplayOptions
import com.teldalor.ui.state.main.NotificationState
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import strings.AppStrings

private suspend fun submitCopyJob(
    screen: CopyDestinationScreen,
    notifications: NotificationState,
    closePage: () -> Unit,
    submitting: MutableState<Boolean>
) {
    try {
        val result = screen.request.submit()
        // Stored before the branch, so the accepted destinations are kept even when only part of
        // the submission succeeds.
        screen.accepted = result.accepted
        if (result.fullyAccepted) {
            notifications.upsert(
                Notification(
                    id = Clock.System.now().toEpochMilliseconds(),
                    title = AppStrings.copy_destination_title,
                    text = AppStrings.copy_destination_submitted.format(
                        result.accepted.size.toString()
                    ),
                    displayOptions = NotificationDisplayOptions(usesMarkdown = true)
                )
            )
            closePage()
            return
        }
        // For example, 2 accepted and 1 remaining fill the two counts in the partial text, and a
        // non-null error is added on its own line.
        screen.message = AppStrings.copy_destination_partial.format(
            result.accepted.size.toString(),
            result.remaining.size.toString()
        ) + (result.error?.let { detail -> "\n$detail" }.orEmpty())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        screen.message = error.message ?: AppStrings.ui_file_copy_failed
    } finally {
        // Clears the submitting flag on every exit, including the early return after closePage.
        submitting.value = false
    }
}
