/*
 * Tests the file editor as the file browser's item menu opens it. These tests set up their own
 * data: each gets a temporary folder, points the "teldalor.data.dir" property at a subfolder
 * before initKoin, and afterwards stops Koin and deletes the folder. Most tests invoke
 * OpenFileEditorAction on a navigator whose root route is empty, then render whatever route is on
 * top. They cover read-only mode, saving, the unsaved-changes prompt, replace-all search, wheel
 * paging, stored display toggles and image preview.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.russhwolf.settings.Settings
import com.teldalor.TeldaLorAppTheme
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.DiskMenuPermission
import com.teldalor.di.initKoin
import com.teldalor.ui.navigator.HomeNavigator
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.runBlocking
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
class FileEditorScreenTest {
    private lateinit var folder: File
    /**
     * An empty root: the pushed editor is the only visible content, and a stack size of 1 means
     * the editor has closed.
     */
    private val root = object : AppScreenRoute {
        @Composable
        override fun Content() {}
    }
    /**
     * JUnit 4 creates a new test instance for each test, so each test starts with a navigator
     * holding only the root.
     */
    private val navigator = AppNavigator(listOf(root))

    @Before
    fun start() {
        folder = Files.createTempDirectory("teldalor-editor-ui").toFile()
        // Set before initKoin, so everything started there sees the temporary data location.
        System.setProperty("teldalor.data.dir", File(folder, "data").path)
        initKoin()
    }

    @After
    fun stop() {
        // Koin has one global context; stopping it lets the next test's initKoin start fresh.
        stopKoin()
        folder.deleteRecursively()
    }

    /** Opens [file] the way the file browser's item menu does and shows the top route. */
    private fun ComposeUiTest.openFromItemMenu(file: File, write: Boolean = true) {
        // The action pushes the editor route; write = false opens the file without write
        // permission.
        OpenFileEditorAction(navigator, file.toFileSimpleInfo(), DiskMenuPermission(write = write)).invoke()
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    (navigator.routes.last() as AppScreenRoute).Content()
                }
            }
        }
        // Text files wait until their first line is shown. Other files, such as images, skip this
        // wait because they have no such text.
        if (file.extension == "txt") waitUntil(timeoutMillis = 5_000) { onAllText("line 1").isNotEmpty() }
    }

    private fun ComposeUiTest.onAllText(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes()

    @Test
    fun fileBrowserItemMenuOpensTheEditor() = runComposeUiTest {
        File(folder, "a.txt").writeText("line 1\n")
        // updatePath suspends, so it runs blocking before the browser is composed on the folder.
        runBlocking { KoinPlatform.getKoin().get<FileState>().updatePath(folder.path) }
        setContent { TeldaLorAppTheme { HomeNavigator() } }
        // The browser tags each row's menu button "more:<name>" and each menu entry
        // "menu:<label>".
        onNodeWithTag("more:a.txt").performClick()
        onNodeWithTag("menu:${AppStrings.ui_open}").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllText("line 1").isNotEmpty() }
        onNodeWithContentDescription(AppStrings.ui_back).performClick()
        // Back leaves the editor, so the file's text is no longer shown.
        waitUntil(timeoutMillis = 5_000) { onAllText("line 1").isEmpty() }
    }

    @Test
    fun readOnlyItemOpensWithoutEditing() = runComposeUiTest {
        val file = File(folder, "notes.txt").apply { writeText("line 1\nline 2\n") }
        openFromItemMenu(file, write = false)
        assertTrue(navigator.routes.last() is FileEditorScreen)
        onNodeWithText(AppStrings.ui_read_only, substring = true).assertExists()
        // In read-only mode the save action is absent, not merely disabled.
        onNodeWithContentDescription(AppStrings.ui_save).assertDoesNotExist()
    }

    @Test
    fun editSaveAndLeaveWithUnsavedChangesAsks() = runComposeUiTest {
        val file = File(folder, "edit.txt").apply { writeText("line 1\n") }
        openFromItemMenu(file)
        onNodeWithTag("editorText").performTextInput("new ")
        waitUntil(timeoutMillis = 5_000) { onAllText(AppStrings.ui_editor_unsaved).isNotEmpty() }
        onNodeWithContentDescription(AppStrings.ui_save).assertIsEnabled().performClick()
        waitUntil(timeoutMillis = 5_000) { file.readText() == "new line 1\n" }

        // A second unsaved edit, so that leaving now triggers the prompt.
        onNodeWithTag("editorText").performTextInput("x")
        onNodeWithContentDescription(AppStrings.ui_back).performClick()
        onNodeWithText(AppStrings.ui_editor_unsaved_message).assertExists()
        // Discard closes the editor without writing, so the file keeps the earlier saved text.
        onNodeWithText(AppStrings.ui_editor_discard).performClick()
        waitUntil(timeoutMillis = 5_000) { navigator.routes.size == 1 }
        assertEquals("new line 1\n", file.readText())
    }

    @Test
    fun searchPaneFindsAndReplacesAll() = runComposeUiTest {
        val file = File(folder, "search.txt").apply { writeText((1..30).joinToString("") { "line $it\n" }) }
        openFromItemMenu(file)
        onNodeWithContentDescription(AppStrings.ui_search).performClick()
        onNodeWithTag("searchQuery").performTextInput("line 2")
        onNodeWithTag("searchButton").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllText(AppStrings.ui_editor_results_arg0.format("11")).isNotEmpty() }
        onNodeWithTag("replaceText").performTextInput("row 2")
        onNodeWithText(AppStrings.ui_editor_replace_all).performClick()
        waitUntil(timeoutMillis = 5_000) { onAllText(AppStrings.ui_editor_unsaved).isNotEmpty() }
        onNodeWithContentDescription(AppStrings.ui_save).performClick()
        // The expected content applies the same replacement to every occurrence.
        waitUntil(timeoutMillis = 5_000) { file.readText() == (1..30).joinToString("") { "line $it\n" }.replace("line 2", "row 2") }
    }

    @Test
    fun wheelPastThePageTopTurnsToThePreviousPage() = runComposeUiTest {
        // 8000 lines is expected to span two pages, as "2 of 2" below shows.
        openFromItemMenu(File(folder, "pages.txt").apply { writeText((1..8000).joinToString("") { "line $it\n" }) })
        onNodeWithContentDescription(AppStrings.ui_editor_next_page).performClick()
        waitUntil(timeoutMillis = 5_000) { onAllText(AppStrings.ui_editor_page_arg0_of_arg1.format("2", "2")).isNotEmpty() }
        repeat(2) {
            // Two upward wheel steps over the editor area at page 2's top are expected to turn
            // back to page 1.
            onAllNodes(isRoot()).onFirst().performMouseInput { moveTo(Offset(300f, 300f)); scroll(-1f) }
            waitForIdle()
        }
        waitUntil(timeoutMillis = 5_000) { onAllText(AppStrings.ui_editor_page_arg0_of_arg1.format("1", "2")).isNotEmpty() }
    }

    @Test
    fun displayTogglesAreKeptInSettings() = runComposeUiTest {
        openFromItemMenu(File(folder, "toggle.txt").apply { writeText("line 1\n") })
        onNodeWithContentDescription(AppStrings.ui_more_actions).performClick()
        onNodeWithText(AppStrings.ui_editor_line_numbers).performClick()
        onNodeWithContentDescription(AppStrings.ui_more_actions).performClick()
        onNodeWithText(AppStrings.ui_editor_automatic_wrap).performClick()
        val settings = KoinPlatform.getKoin().get<Settings>()
        // Both toggles start on (default true) and are expected to be stored as false under these
        // keys.
        assertFalse(settings.getBoolean("settings.editor.showLineNumbers", true))
        assertFalse(settings.getBoolean("settings.editor.automaticWrap", true))
        // A new start reads the stored values.
        stopKoin()
        initKoin()
        // The presentation state reads its flags through the given getter, so the stored false is
        // expected here.
        assertFalse(FileEditorPresentationState(KoinPlatform.getKoin().get<Settings>()::getBoolean).showLineNumbers)
    }

    @Test
    fun imageOpensInThePreviewAndCloses() = runComposeUiTest {
        val image = File(folder, "picture.png")
        // A 40×30 RGB image written as PNG, for the image preview path.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image)
        openFromItemMenu(image)
        // The preview is described by the file name.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(androidx.compose.ui.test.hasContentDescription("picture.png")).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the wheel over the preview before closing it.
        onNodeWithContentDescription("picture.png").performMouseInput { scroll(-3f) }
        onNodeWithContentDescription(AppStrings.ui_close).performClick()
        waitUntil(timeoutMillis = 5_000) { navigator.routes.size == 1 }
    }
}
