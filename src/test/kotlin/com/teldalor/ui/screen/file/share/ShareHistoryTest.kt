/*
 * Tests ShareHistoryStore, the database-backed record of outgoing and incoming shares, and the
 * history screen built on it. The first test adds, updates, queries, deletes and clears records
 * while counting change notifications on a query. The second seeds three records and composes
 * FileShareHistoryScreen. It then follows a retry, a switch to the received tab and a confirmed
 * delete, checking both the UI and the store.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.data.file.ShareHistoryDirection.INCOMING
import com.teldalor.data.file.ShareHistoryDirection.OUTGOING
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.data.main.device.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareStatus
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ShareHistoryTest {
    @get:Rule
    val app = FreshAppData()

    /**
     * Resolved through Koin on every access by a getter, not once when the test instance is built.
     */
    private val store get() = KoinPlatform.getKoin().get<ShareHistoryStore>()
    /**
     * One device is used for every record, so filtering depends only on direction and status.
     */
    private val visitor = Device("visitor-1", "Browser", "192.0.2.1")

    @Test
    fun storeFiltersByDirectionAndStatusThenDeletesAndClears() = runBlocking {
        // Counts 3 adds, 1 update, 1 delete and 1 clear, which gives the 6 checked at the end.
        var changes = 0
        // The listener fires on every change to the table behind this query, not only on rows that
        // match it.
        KoinPlatform.getKoin().get<TeldaLorDatabase>().shareHistoryQueries.selectByFilter(null, null).addListener { changes++ }
        val sent = store.add(OUTGOING, visitor, listOf("/a.txt"), 1, FileShareStatus.COMPLETED)
        val failed = store.add(OUTGOING, visitor, listOf("/b.txt", "/c.txt"), 2, FileShareStatus.SENDING)
        val received = store.add(INCOMING, visitor, listOf("/up.txt"), 3, FileShareStatus.COMPLETED)
        // The update changes the status to ERROR and attaches a message, and both are read back
        // below.
        store.update(failed, FileShareStatus.ERROR, "broken pipe")

        // Results come back newest first: failed before sent, and later received before failed.
        assertEquals(listOf(failed, sent), store.query(OUTGOING, null).map { it.id })
        assertEquals(listOf(received), store.query(INCOMING, FileShareStatus.COMPLETED).map { it.id })
        // single() throws unless exactly one record is in ERROR, so it proves the update took.
        val error = store.query(null, FileShareStatus.ERROR).single()
        assertEquals(listOf("/b.txt", "/c.txt") to "broken pipe", error.files to error.message)

        store.delete(sent)
        // Deleting sent leaves the other two records, still newest first.
        assertEquals(listOf(received, failed), store.query(null, null).map { it.id })
        store.clear()
        assertEquals(emptyList(), store.query(null, null))
        // An observer of the history heard each add, update, delete and clear.
        assertEquals(6, changes)
    }

    @Test
    fun screenListsSentRetriesAFailedShareSwitchesToReceivedAndDeletesAfterConfirming() = runComposeUiTest {
        // The failed record points at a real file, and the retry hands this path to the share
        // state.
        val file = File.createTempFile("shared", ".txt")
        // add suspends, so the seeding runs in runBlocking before anything is composed.
        val (done, failed, received) = runBlocking {
            listOf(
                store.add(OUTGOING, visitor, listOf("/gone.txt"), 1, FileShareStatus.COMPLETED),
                store.add(OUTGOING, visitor, listOf(file.path), 2, FileShareStatus.ERROR),
                store.add(INCOMING, visitor, listOf("/up.txt"), 3, FileShareStatus.COMPLETED),
            )
        }
        val navigator = AppNavigator(listOf(FileShareHistoryScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    (navigator.routes.last() as AppScreenRoute).Content()
                }
            }
        }
        // The list loads asynchronously, so the test waits for the done record's row. Rows are
        // tagged share-history-<id>.
        waitUntil { onAllNodes(hasTestTag("share-history-$done")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("share-history-$failed").assertExists()
        // The screen opens on sent shares, so the incoming record is hidden.
        onNodeWithTag("share-history-$received").assertDoesNotExist()

        // Retry puts the failed share's files back to the share screen and marks it waiting.
        onNodeWithTag("share-history-retry-$failed").performClick()
        val shareState = KoinPlatform.getKoin().get<FileShareState>()
        waitUntil { shareState.incomingFiles.map { it.path } == listOf(file.path) }
        // query suspends, so it is wrapped in runBlocking inside the poll. The status is written
        // asynchronously after the click.
        waitUntil { runBlocking { store.query(null, FileShareStatus.WAITING) }.map { it.id } == listOf(failed) }

        onNodeWithText(AppStrings.ui_received).performClick()
        // On the received tab only the incoming record shows.
        waitUntil { onAllNodes(hasTestTag("share-history-$received")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("share-history-$done").assertDoesNotExist()

        // Delete only opens a confirmation, so the test waits for the confirm button before the
        // record leaves the list and the store.
        onNodeWithTag("share-history-delete-$received").performClick()
        waitUntil { onAllNodes(hasText(AppStrings.ui_delete)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(AppStrings.ui_delete).performClick()
        waitUntil { onAllNodes(hasTestTag("share-history-$received")).fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList(), runBlocking { store.query(INCOMING, null) })
    }
}
