/*
 * Covers the sync screens and their pure helpers. A small show helper composes one screen under
 * the app theme, with a navigator containing just that screen. The tests then drive it through
 * test tags and wait for snackbar messages scoped by their host's tag. Saved tasks are checked
 * through SyncState from Koin. The last test calls the ignore-file and execution-setting helpers
 * directly.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SyncScreensTest {
    @get:Rule
    val app = FreshAppData()

    /**
     * A getter resolves the state from Koin on each use, so it always reads the instance the
     * screen uses.
     */
    private val syncState get() = KoinPlatform.getKoin().get<SyncState>()

    /**
     * Declared as an extension on ComposeUiTest so that it can call setContent.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.show(screen: AppScreenRoute) {
        val navigator = AppNavigator(listOf(screen))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) { screen.Content() }
            }
        }
    }

    @Test
    fun savingWithAnEmptySourceShowsTheMessageAndStoresNothing() = runComposeUiTest {
        show(SyncEditScreen())
        // Only a name is entered and no source, so the save must be refused.
        onNodeWithTag("sync-name").performTextInput("Photos")
        onNodeWithTag("sync-save").performClick()
        // Matching inside the snackbar's tagged ancestor tells the message apart from the same
        // text elsewhere.
        waitUntil(timeoutMillis = 5_000) {
            onAllNodes(hasText(AppStrings.ui_select_source_path) and hasAnyAncestor(hasTestTag("sync-edit-snackbar")))
                .fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(syncState.tasks.isEmpty())
    }

    @Test
    fun theListShowsASavedTaskAndRunsIt() = runComposeUiTest {
        val source = Files.createTempDirectory("sync-src").toFile().apply { resolve("a.txt").writeText("one") }
        val target = Files.createTempDirectory("sync-dst").toFile()
        // createOrUpdateTask suspends and returns a Result, so the test blocks on it and rethrows
        // any failure. The returned task's id builds the row and run-button tags.
        val task = runBlocking {
            syncState.createOrUpdateTask(
                SyncTask(name = "Docs", sourcePath = source.path, targetPath = target.path, mode = SyncMode.Update),
            ).getOrThrow()
        }
        show(SyncManageScreen)
        onNodeWithTag("sync-task-${task.id}").assertExists()
        onNodeWithTag("sync-run-${task.id}").performClick()
        // The snackbar confirms that the run request was accepted, which happens before the files
        // are copied.
        waitUntil(timeoutMillis = 5_000) {
            onAllNodes(hasText(AppStrings.sync_request_accepted.format("Docs")) and hasAnyAncestor(hasTestTag("sync-manage-snackbar")))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // The copy itself is given up to 20 seconds to produce a.txt in the target.
        waitUntil(timeoutMillis = 20_000) { File(target, "a.txt").isFile }
        assertEquals("one", File(target, "a.txt").readText())
    }

    @Test
    fun editRulesIgnoreSelectionAndExecutionSettings() {
        val names = listOf(".gitignore", ".syncignore")
        // Encoding then decoding returns the same list, in order, and an empty list comes back
        // empty.
        assertEquals(names, decodeIgnoreFileSelection(encodeIgnoreFileSelection(names)))
        assertEquals(emptyList(), decodeIgnoreFileSelection(encodeIgnoreFileSelection(emptyList())))
        // Keeps only the selected names that are still available, here dropping ".gitignore".
        assertEquals(listOf(".syncignore"), retainAvailableIgnoreFileSelection(names, listOf(".syncignore", ".other")))
        // Three numeric texts: 0 is accepted for the first two, while a negative value, a
        // non-number or a 0 in the third makes the set invalid.
        assertTrue(validSyncExecutionSettings("0", "0", "1"))
        assertFalse(validSyncExecutionSettings("-1", "0", "1"))
        assertFalse(validSyncExecutionSettings("2", "x", "1"))
        assertFalse(validSyncExecutionSettings("2", "30", "0"))
    }
}
