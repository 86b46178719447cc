package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareStatus
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File

/**
 * Retries [history]: its files that still exist go back to the share screen as incoming files (the
 * screen offers to merge them into its list), the entry waits again, and the list is reloaded with
 * the current filters.
 */
internal suspend fun processShareHistory(
    snackbarHostState: SnackbarHostState,
    historyStore: ShareHistoryStore,
    history: FileShareHistory,
    showOutgoingOnly: MutableState<Boolean>,
    showIncomingOnly: MutableState<Boolean>,
    statusFilter: MutableState<FileShareStatus?>,
    histories: MutableState<List<FileShareHistory>>,
) {
    val files = history.files.filter { File(it).exists() }.map(FileSimpleInfo::pathFileSimpleInfo)
    if (files.isEmpty()) {
        snackbarHostState.showLatestSnackbar(AppStrings.ui_file_not_found)
        return
    }
    KoinPlatform.getKoin().get<FileShareState>().updateIncomingFiles(files)
    historyStore.update(history.id, FileShareStatus.WAITING)
    FileShareHistoryScreen.setHistories(
        histories,
        FileShareHistoryScreen.reloadHistories(showOutgoingOnly, showIncomingOnly, historyStore, statusFilter),
    )
    snackbarHostState.showLatestSnackbar(AppStrings.ui_history_files_back_in_share_list)
}
