/*
 * Drives HomeScreen over a real temporary folder tree that is built before each test and deleted
 * after it, with FileState pointed at its root. Most tests compose the screen through showHome
 * with a one-screen navigator. They act on nodes tagged file:, more:, menu:, crumb: and so on,
 * then poll FileState, HomeState, the favourites or the disk, because actions finish
 * asynchronously. The last test calls FileRecentState directly with no UI.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.teldalor.ui.components.drawer.ClipboardOpenDialogs
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/**
 * The home screen's jobs on a folder tree made here: browse, breadcrumbs, chips, select,
 * favourite, create, properties, and copy / delete from the item menu.
 */
@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    /**
     * Set in setUp before each test and removed in tearDown.
     */
    private lateinit var root: File
    /**
     * Both getters resolve from Koin on each access, so they always see the instance the rule set
     * up.
     */
    private val fileState get() = KoinPlatform.getKoin().get<FileState>()
    private val homeState get() = KoinPlatform.getKoin().get<HomeState>()

    @get:Rule
    val app = FreshAppData()

    @Before
    fun setUp() {
        // The tree holds docs containing inner.txt, an empty pics, a 5-byte a.txt, the dotfile
        // .secret and b.png. b.png is a real 4x4 PNG written by ImageIO.
        root = Files.createTempDirectory("tree").toFile()
        File(root, "docs").mkdir()
        File(root, "docs/inner.txt").writeText("inner")
        File(root, "pics").mkdir()
        File(root, "a.txt").writeText("hello")
        File(root, ".secret").writeText("x")
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", File(root, "b.png"))
        // updatePath suspends. Running it before composing means the first frame lists root.
        runBlocking { fileState.updatePath(root.path) }
    }

    @After
    fun tearDown() {
        root.deleteRecursively()
    }

    /**
     * Written as a ComposeUiTest extension so setContent and waitForIdle of the running test are
     * in reach.
     */
    private fun ComposeUiTest.showHome() {
        setContent {
            CompositionLocalProvider(LocalAppNavigator provides AppNavigator(listOf(HomeScreen))) { HomeScreen.Content() }
        }
        waitForIdle()
    }

    @Test
    fun browseListsTheFolderAndOpensSubfolders() = runComposeUiTest {
        showHome()
        onNodeWithTag("file:a.txt").assertExists()
        onNodeWithTag("file:b.png").assertExists()
        // Dotfiles stay hidden by default.
        onNodeWithTag("file:.secret").assertDoesNotExist()
        onNodeWithTag("file:docs").performClick()
        // Opening a folder changes FileState.path asynchronously, hence the wait.
        waitUntil(timeoutMillis = 5000) { fileState.path.value == File(root, "docs").path }
        waitForIdle()
        onNodeWithTag("file:inner.txt").assertExists()
    }

    @Test
    fun breadcrumbsAndSiblingDropdownChangeFolder() = runComposeUiTest {
        runBlocking { fileState.updatePath(File(root, "docs").path) }
        showHome()
        // The menu on the docs crumb lists docs' sibling folders, and pics is picked from it.
        // Clicking the root's crumb then goes back up.
        onNodeWithTag("crumb-menu:docs").performClick()
        waitForIdle()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithTextExists("pics") }
        onNodeWithText("pics").performClick()
        waitUntil(timeoutMillis = 5000) { fileState.path.value == File(root, "pics").path }
        onNodeWithTag("crumb:${root.name}").performClick()
        waitUntil(timeoutMillis = 5000) { fileState.path.value == root.path }
    }

    /**
     * Turns the assertion into true or false instead of throwing, so it can serve as a waitUntil
     * condition. It matches substrings.
     */
    private fun ComposeUiTest.onAllNodesWithTextExists(text: String) =
        runCatching { onNodeWithText(text, substring = true).assertExists() }.isSuccess

    @Test
    fun sortMenuOrdersBySizeAndShowsHiddenFiles() = runComposeUiTest {
        // big.txt is 100 bytes, more than a.txt (5) and .secret (1), so descending size puts them
        // in that order.
        File(root, "big.txt").writeText("x".repeat(100))
        // The file is written after setUp loaded the folder, so the listing is reloaded before
        // composing.
        runBlocking { fileState.updateFileAndFolder() }
        showHome()
        onNodeWithTag("sort").performClick()
        // The menu stays open after a pick; a second pick of the same key turns the order round.
        onNodeWithText("Size").performClick()
        waitForIdle()
        onNodeWithText("Size").performClick()
        waitUntil(timeoutMillis = 5000) { fileState.sortType.value == com.teldalor.data.file.FileFilterSort.SizeDesc }
        // This item brings .secret into view.
        onNodeWithText("Hide file").performClick()
        waitForIdle()
        onNodeWithTag("file:.secret").assertExists()
        fun top(name: String) = onNodeWithTag("file:$name").fetchSemanticsNode().boundsInRoot.top
        // Expected order by top edge: the folder pics first, then files from largest to smallest,
        // ending with .secret.
        assertTrue(top("pics") < top("big.txt") && top("big.txt") < top("a.txt") && top("a.txt") < top(".secret"))
    }

    @Test
    fun typeChipShowsOnlyFilesOfThatType() = runComposeUiTest {
        val filters = KoinPlatform.getKoin().get<FileFilterState>()
        runBlocking {
            // createFilter adds a filter named Image, and single() takes its id to attach .png.
            // This works only while it is the only filter.
            filters.createFilter("Image")
            filters.updateFileFilter(listOf(".png"), filters.filterFileTypes.single().id)
        }
        showHome()
        onNodeWithText("Image [1]").performClick()
        waitForIdle()
        onNodeWithTag("file:b.png").assertExists()
        onNodeWithTag("file:a.txt").assertDoesNotExist()
        // The chip hides folders as well as files of other types.
        onNodeWithTag("file:docs").assertDoesNotExist()
    }

    @Test
    fun longPressSelectsAndSelectionBarAddsFavorites() = runComposeUiTest {
        showHome()
        // A long press starts the selection, and a second long press adds to it.
        onNodeWithTag("file:a.txt").performTouchInput { longClick() }
        onNodeWithTag("file:docs").performTouchInput { longClick() }
        waitForIdle()
        assertEquals(setOf("a.txt", "docs"), homeState.checkedFileSimpleInfo.map { it.name }.toSet())
        onNodeWithTag("selection-favorite").performClick()
        val favorites = KoinPlatform.getKoin().get<FileFavoriteState>()
        waitUntil(timeoutMillis = 5000) { favorites.currentFavorites.value.size == 2 }
        // currentFavorites holds paths, so membership is checked with the full path.
        assertTrue(File(root, "a.txt").path in favorites.currentFavorites.value)
    }

    @Test
    fun selectedFilesSheetAddsTheSelectionToFavoritesOnce() = runComposeUiTest {
        val favorites = KoinPlatform.getKoin().get<FileFavoriteState>()
        // a.txt is already a favourite, so adding a and b counts 1 added and 1 existing, and the
        // total reaches 2, not 3.
        runBlocking { favorites.addFavorite(fileState.getFile(File(root, "a.txt").path).getOrThrow()!!) }
        showHome()
        onNodeWithTag("file:a.txt").performTouchInput { longClick() }
        onNodeWithTag("file:b.png").performTouchInput { longClick() }
        onNodeWithTag("selection-count").performClick()
        onNodeWithTag("sheet-add-favorites").performClick()
        waitUntil(timeoutMillis = 5000) { favorites.favorites.size == 2 }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithTextExists(AppStrings.ui_arg0_items_added_arg1_items_already_exist.format("1", "1")) }
    }

    @Test
    fun itemMenuTogglesFavoriteAndShowsProperties() = runComposeUiTest {
        showHome()
        // more:<name> opens the item menu, whose entries are tagged menu:<label>.
        onNodeWithTag("more:a.txt").performClick()
        onNodeWithTag("menu:${AppStrings.ui_favorite}").performClick()
        val favorites = KoinPlatform.getKoin().get<FileFavoriteState>()
        waitUntil(timeoutMillis = 5000) { File(root, "a.txt").path in favorites.currentFavorites.value }
        onNodeWithTag("more:docs").performClick()
        onNodeWithTag("menu:${AppStrings.ui_file_information}").performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithTextExists(AppStrings.ui_files_arg0_folders_arg1.format("1", "1")) }
    }

    @Test
    fun itemMenuMarksAFileToCopyAndPastesItIntoAFolder() = runComposeUiTest {
        showHome()
        onNodeWithTag("more:a.txt").performClick()
        onNodeWithTag("menu:${AppStrings.ui_copy}").performClick()
        onNodeWithTag("more:docs").performClick()
        onNodeWithTag("menu:${AppStrings.ui_paste}").performClick()
        // Pasting onto the docs item copies a.txt into docs, and the original stays in place.
        waitUntil(timeoutMillis = 10000) { File(root, "docs/a.txt").let { it.isFile && it.readText() == "hello" } }
        assertTrue(File(root, "a.txt").isFile)
    }

    @Test
    fun ctrlVWithACopiedPathOpensItThroughTheClipboardChooser() = runComposeUiTest {
        val inner = File(root, "docs/inner.txt")
        // The inner file's path is put on the system clipboard before the screen is composed.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(inner.path), null)
        setContent {
            CompositionLocalProvider(LocalAppNavigator provides AppNavigator(listOf(HomeScreen))) {
                HomeScreen.Content()
                // ClipboardOpenDialogs is composed next to the screen so Ctrl+V has a chooser to
                // open.
                ClipboardOpenDialogs()
            }
        }
        waitForIdle()
        // The V press sits between keyDown and keyUp of Ctrl, so it arrives as Ctrl+V.
        onRoot().performKeyInput { keyDown(Key.CtrlLeft); pressKey(Key.V); keyUp(Key.CtrlLeft) }
        // Opening the path moves to its parent folder and highlights the file itself.
        waitUntil(timeoutMillis = 5000) { fileState.path.value == inner.parent && homeState.highlightPath.value == inner.path }
    }

    @Test
    fun itemMenuDeletesAFileOnceTheSnackbarConfirms() = runComposeUiTest {
        showHome()
        onNodeWithTag("more:a.txt").performClick()
        onNodeWithTag("menu:${AppStrings.ui_delete}").performClick()
        // Once the menu closes, only the snackbar action reads Delete. The file must still exist
        // until that action is clicked.
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText(AppStrings.ui_delete).fetchSemanticsNodes().size == 1 }
        assertTrue(File(root, "a.txt").isFile)
        onNodeWithText(AppStrings.ui_delete).performClick()
        waitUntil(timeoutMillis = 10000) { !File(root, "a.txt").exists() }
        val tasks = KoinPlatform.getKoin().get<TaskState>().tasks
        // The deletion runs as exactly one Delete task whose path param is the deleted file.
        assertEquals(listOf(File(root, "a.txt").path), tasks.filter { it.type == TaskType.Delete }.map { it.params["path"] })
    }

    @Test
    fun createFolderAddsItToTheListing() = runComposeUiTest {
        showHome()
        onNodeWithTag("create").performClick()
        onNodeWithText(AppStrings.ui_new_folder).performClick()
        // The folder name is typed into the dialog's tagged input and confirmed with its tagged
        // button.
        onNodeWithTag("text-field-dialog:input").performTextInput("made")
        onNodeWithTag("text-field-dialog:confirm").performClick()
        waitUntil(timeoutMillis = 5000) { File(root, "made").isDirectory }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithTextExists("made") }
    }

    @Test
    fun openingAFileRecordsItInRecents() = runBlocking {
        val recents = KoinPlatform.getKoin().get<FileRecentState>()
        val file = fileState.getFile(File(root, "a.txt").path).getOrThrow()!!
        recents.record(file)
        // Recording the same file twice still leaves a single entry.
        recents.record(file)
        assertEquals(listOf("a.txt"), recents.recents.map { it.name })
    }
}
