/*
 * Suspending job that refreshes the shown history list. It passes the current outgoing, incoming
 * and status filter states with the store to reloadHistories, then writes the result into the
 * histories state. It reads the filters when invoked, so it must run after they change.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.ui.state.file.FileShareStatus

internal class ReloadHistoriesJob(private val showOutgoingOnly: MutableState<Boolean>, private val showIncomingOnly: MutableState<Boolean>, private val historyStore: ShareHistoryStore, private val statusFilter: MutableState<FileShareStatus?>, private val histories: MutableState<List<FileShareHistory>>) {
    suspend operator fun invoke() {
        FileShareHistoryScreen.setHistories(histories, FileShareHistoryScreen.reloadHistories(showOutgoingOnly, showIncomingOnly, historyStore, statusFilter))
    }
}
