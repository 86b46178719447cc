/*
 * Draws the task list, the task result screen, the rename dialog and the copy-destination screen
 * as the app composes them, with state taken from Koin. Each test works inside a temporary root
 * folder that is created in @Before and deleted in @After. The copy task is run to completion
 * before composing. The rename dialog is fed through HomeState, and the copy screen is given a
 * destination request built with user.home pointed at the root.
 */
package com.teldalor.ui.screen.task

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.data.StatusEnum
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.ui.components.dialog.RenameFileDialog
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.file.FileOperationType
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import com.teldalor.data.main.Local
import com.teldalor.ui.screen.file.CopyDestinationScreen
import com.teldalor.ui.state.file.FileState
import java.nio.file.Files

/**
 * The task screens and the rename dialog, drawn as the program draws them.
 */
@OptIn(ExperimentalTestApi::class)
class TaskScreensTest {
    /**
     * Replaced before each test and removed recursively after it, so no test sees another's files.
     */
    private lateinit var root: File

    @get:Rule
    val app = FreshAppData()

    @Before
    fun start() {
        root = Files.createTempDirectory("teldalor-files").toFile()
    }

    @After
    fun stop() {
        root.deleteRecursively()
    }

    @Test
    fun taskListOpensTheTaskDialogAndItsFailures() {
        File(root, "src/d/b.txt").apply { parentFile.mkdirs(); writeText("B") }
        // A folder sits at dest/d/b.txt where the copied file should land, so the copy meets a
        // path it cannot replace with a file. This gives the task a failure to show.
        File(root, "dest/d/b.txt/blocker").apply { parentFile.mkdirs(); writeText("x") }
        val taskState = KoinPlatform.getKoin().get<TaskState>()
        val task = taskState.addTask(
            Task(
                type = TaskType.Copy,
                status = StatusEnum.LOADING,
                params = mapOf("path" to File(root, "src/d").path, "target" to File(root, "dest").path, "conflict" to FileOperationType.Replace.name),
            )
        )
        // Waits on the calling thread until the task leaves LOADING, so the list shows its final
        // state. The !! throws if the task is gone.
        while (taskState.getTask(task.key)!!.status == StatusEnum.LOADING) Thread.sleep(10)
        val navigator = AppNavigator(listOf(TaskListScreen))
        runComposeUiTest {
            setContent {
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    (navigator.routes.last() as AppScreenRoute).Content()
                }
            }
            // The task row is labelled with the copy label followed by the folder name "d".
            onNodeWithText("${AppStrings.ui_copy} d").performClick()
            onNodeWithText(AppStrings.ui_view_result).performClick()
            // The result screen lists the failed source path.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(File(root, "src/d/b.txt").path)).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(TaskResultScreen::class, navigator.routes.last()::class)
        }
    }

    @Test
    fun renameDialogRenamesTheEntry() {
        val file = File(root, "old.txt").apply { writeText("O") }
        val homeState = KoinPlatform.getKoin().get<HomeState>()
        // The dialog reads the file and its visibility from HomeState, so both are set before
        // composing.
        homeState.updateFileInfo(file.toFileSimpleInfo())
        homeState.updateRenameFile(true)
        runComposeUiTest {
            setContent { RenameFileDialog(SnackbarHostState()) }
            onNodeWithTag("text-field-dialog:input").performTextReplacement("new.txt")
            onNodeWithTag("text-field-dialog:confirm").performClick()
            // The rename runs asynchronously, so the test waits for the new name on disk.
            waitUntil(timeoutMillis = 5_000) { File(root, "new.txt").exists() }
        }
        assertFalse(file.exists())
        assertEquals("O", File(root, "new.txt").readText())
    }

    @Test
    fun copyDestinationScreenCopiesIntoTheTickedFolder() {
        // user.home is redirected to the temporary root so that the Documents folder is offered as
        // a destination. The finally block restores it even if an assertion fails.
        val home = System.getProperty("user.home")
        System.setProperty("user.home", root.path)
        try {
            val documents = File(root, "Documents").apply { mkdirs() }
            val item = File(root, "src/a.txt").apply { parentFile.mkdirs(); writeText("A") }.toFileSimpleInfo()
            val request = KoinPlatform.getKoin().get<FileState>().createCopyDestinationRequest(listOf(item), Local())
            // Expects one discovery load and picks the destination whose directory is
            // root/Documents.
            val target = request.discovery.loads.value.single().destinations.single { it.directory.file.path == documents.path }
            // TaskListScreen sits under the copy screen, so a finished submit is seen as the
            // navigator shrinking back to one route.
            val navigator = AppNavigator(listOf(TaskListScreen, CopyDestinationScreen(request)))
            runComposeUiTest {
                setContent {
                    CompositionLocalProvider(LocalAppNavigator provides navigator) {
                        (navigator.routes.last() as AppScreenRoute).Content()
                    }
                }
                // Destinations are ticked by their id in the tag, then submitted.
                onNodeWithTag("copy-destination-toggle:${target.id}").performClick()
                onNodeWithTag("copy-submit").performClick()
                waitUntil(timeoutMillis = 5_000) { File(documents, "a.txt").exists() }
                waitUntil(timeoutMillis = 5_000) { navigator.routes.size == 1 }
            }
            assertEquals("A", File(documents, "a.txt").readText())
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
