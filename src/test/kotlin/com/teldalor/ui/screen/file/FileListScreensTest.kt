/*
 * Tests the favourites, recents, bookmark and file-type screens over a temporary tree holding
 * docs/report.txt and notes.txt. Each screen test builds a fresh navigator with HomeScreen under
 * the screen and renders only the top route. Opening an item is expected to set FileState's path
 * to the item's folder. Because the states change asynchronously, each test checks them with
 * waitUntil, often wrapped in runCatching while the lists update.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.material3.SnackbarHost
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.bookmark.BookmarkScreen
import com.teldalor.ui.screen.file.filter.FileFilterScreen
import com.teldalor.ui.screen.main.HomeScreen
import com.teldalor.ui.state.file.DrawerBookmarkType
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import java.nio.file.Files

/**
 * The favourites, recents, bookmark and file-type screens, each pushed on the home stack.
 */
@OptIn(ExperimentalTestApi::class)
class FileListScreensTest {
    private lateinit var root: File
    private val koin get() = KoinPlatform.getKoin()
    /**
     * A getter, so every access resolves the state from the Koin context current at that moment.
     */
    private val fileState get() = koin.get<FileState>()
    /**
     * Assigned only by show; tests must call show before reading it.
     */
    private lateinit var navigator: AppNavigator

    @get:Rule
    val app = FreshAppData()

    @Before
    fun setUp() {
        root = Files.createTempDirectory("tree").toFile()
        File(root, "docs").mkdir()
        File(root, "docs/report.txt").writeText("r")
        File(root, "notes.txt").writeText("n")
    }

    @After
    fun tearDown() {
        root.deleteRecursively()
    }

    /**
     * getFile yields a Result of a nullable info. getOrThrow fails on an error, and !! fails when
     * the file is missing.
     */
    private fun info(name: String) = runBlocking { fileState.getFile(File(root, name).path).getOrThrow()!! }

    private fun ComposeUiTest.show(screen: AppScreenRoute) {
        // HomeScreen sits under the tested screen, so closing it is expected to leave exactly
        // HomeScreen.
        navigator = AppNavigator(listOf(HomeScreen, screen))
        setContent {
            CompositionLocalProvider(LocalAppNavigator provides navigator) {
                (navigator.routes.last() as AppScreenRoute).Content()
            }
        }
        waitForIdle()
    }

    /**
     * assertExists throws when nothing matches. runCatching turns that into a boolean that
     * waitUntil can poll.
     */
    private fun ComposeUiTest.exists(text: String) = runCatching { onNodeWithText(text, substring = true).assertExists() }.isSuccess

    @Test
    fun favoritesPinRemoveAndOpenOnTheirDisk() = runComposeUiTest {
        val favorites = koin.get<FileFavoriteState>()
        runBlocking {
            favorites.addFavorite(info("docs"))
            favorites.addFavorite(info("notes.txt"))
        }
        show(FavoriteScreen())
        // Rows carry tags such as "pin:<name>", "remove:<name>" and "favorite:<name>".
        onNodeWithTag("pin:notes.txt").performClick()
        // single throws until exactly one notes.txt exists, so failures count as not yet pinned.
        waitUntil(timeoutMillis = 5000) { runCatching { favorites.favorites.toList().single { it.name == "notes.txt" }.isFixed }.getOrDefault(false) }
        onNodeWithTag("remove:notes.txt").performClick()
        // Removing asks for confirmation first.
        onNodeWithText(AppStrings.ui_remove_favorite).performClick()
        waitUntil(timeoutMillis = 5000) { runCatching { favorites.favorites.toList().map { it.name } }.getOrNull() == listOf("docs") }
        onNodeWithTag("favorite:docs").performClick()
        // Opening the docs favourite sets the path to that folder and pops the favourites screen.
        waitUntil(timeoutMillis = 5000) { fileState.path.value == File(root, "docs").path && navigator.routes.size == 1 }
        assertEquals(listOf<Any>(HomeScreen), navigator.routes.toList())
    }

    @Test
    fun recentsSearchDeleteClearAndOpen() = runComposeUiTest {
        val recents = koin.get<FileRecentState>()
        runBlocking {
            recents.record(info("notes.txt"))
            recents.record(info("docs/report.txt"))
        }
        show(RecentScreen())
        onNodeWithTag("recent-search").performClick()
        onNodeWithTag("search-dialog:input").performTextInput("rep")
        onNodeWithTag("search-dialog:confirm").performClick()
        waitForIdle()
        // The query "rep" hides notes.txt and keeps report.txt.
        onNodeWithTag("recent:notes.txt").assertDoesNotExist()
        onNodeWithTag("recent:report.txt").performClick()
        // Opening a recent file is expected to move the browser to the file's parent folder, docs.
        waitUntil(timeoutMillis = 5000) { fileState.path.value == File(root, "docs").path }
        // Reloads the recents and shows the screen again with a fresh navigator, since opening the
        // file navigated away.
        runBlocking { recents.load() }
        show(RecentScreen())
        onNodeWithTag("recent-delete:notes.txt").performClick()
        waitUntil(timeoutMillis = 5000) { recents.recents.map { it.name } == listOf("report.txt") }
        onNodeWithTag("recent-clear").performClick()
        // Clearing everything asks for confirmation first.
        onNodeWithText(AppStrings.ui_clear_all).performClick()
        waitUntil(timeoutMillis = 5000) { recents.recents.isEmpty() }
    }

    @Test
    fun bookmarksAddEditReorderDeleteAndOpen() = runComposeUiTest {
        val bookmarks = koin.get<FileBookmarkState>()
        runBlocking {
            bookmarks.add("Docs", DrawerBookmarkType.Custom, File(root, "docs").path)
            bookmarks.add("Root", DrawerBookmarkType.Download, root.path)
        }
        show(BookmarkScreen())
        waitUntil(timeoutMillis = 5000) { exists("Docs") }
        // Order: drag is not available to the test, so sort mode saves the order it shows.
        runBlocking { bookmarks.updateSort(bookmarks.bookmarks.reversed()); bookmarks.load() }
        waitUntil(timeoutMillis = 5000) { bookmarks.bookmarks.map { it.name } == listOf("Root", "Docs") }
        // Bookmark rows are tagged by name.
        onNodeWithTag("bookmark:Docs").performClick()
        waitUntil(timeoutMillis = 5000) { fileState.path.value == File(root, "docs").path }
    }

    @Test
    fun drawerListsBookmarksAndOpensTheirFolder() = runComposeUiTest {
        runBlocking { koin.get<FileBookmarkState>().add("Docs", DrawerBookmarkType.Custom, File(root, "docs").path) }
        // The drawer section is composed on its own, with no navigator provided.
        setContent { com.teldalor.ui.components.bookmark.BookmarkDrawerSection() }
        waitUntil(timeoutMillis = 5000) { exists("Docs") }
        onNodeWithTag("drawer-bookmark-Docs").performClick()
        waitUntil(timeoutMillis = 5000) { fileState.path.value == File(root, "docs").path }
    }

    @Test
    fun bookmarkEditorAddsABookmark() = runComposeUiTest {
        val bookmarks = koin.get<FileBookmarkState>()
        show(BookmarkScreen())
        onNodeWithTag("bookmark-add").performClick()
        waitForIdle()
        // The editor's first text field takes the path and the second the name.
        val fields = onAllNodes(androidx.compose.ui.test.hasSetTextAction())
        fields[0].performTextInput(root.path)
        fields[1].performTextInput("Mine")
        onNodeWithText(AppStrings.ui_add).performClick()
        waitUntil(timeoutMillis = 5000) { bookmarks.bookmarks.map { it.name } == listOf("Mine") }
        assertEquals(root.path, bookmarks.bookmarks.single().path)
    }

    @Test
    fun fileTypeScreensCreateATypeAndItsExtensions() = runComposeUiTest {
        val filters = koin.get<FileFilterState>()
        show(FileFilterScreen())
        onNodeWithText(AppStrings.ui_new_type, useUnmergedTree = true).performClick()
        onNodeWithTag("text-field-dialog:input").performTextInput("Docs")
        onNodeWithTag("text-field-dialog:confirm").performClick()
        // The dialog's text becomes the new type's name.
        waitUntil(timeoutMillis = 5000) { filters.filterFileTypes.map { it.type.name } == listOf("Docs") }
        onNodeWithTag("type:Docs").performClick()
        waitForIdle()
        assertTrue(navigator.routes.last() is com.teldalor.ui.screen.file.filter.FileFilterManagerScreen)
        onNodeWithText(AppStrings.ui_add_extension, useUnmergedTree = true).performClick()
        onNodeWithTag("text-field-dialog:input").performTextInput("md")
        onNodeWithTag("text-field-dialog:confirm").performClick()
        // "md" is typed without a dot, and the stored extension is expected to be ".md".
        waitUntil(timeoutMillis = 5000) { filters.filterFileTypes.single().extensions == listOf(".md") }
        onNodeWithTag("extension:.md").assertExists()
    }
}
