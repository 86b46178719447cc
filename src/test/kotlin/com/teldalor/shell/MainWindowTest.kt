/*
 * Runs the whole App composable with the welcome agreement already accepted and checks navigation
 * from the drawer. The tests cover an error banner that opens its detail, drawer entries that
 * switch the current route, a modal drawer in a narrow window that closes when a screen opens, and
 * a task section that reaches a finished task's result and the task list. MainState from Koin
 * serves as the probe: each step clicks a node, waits for idle and then reads currentRoute or the
 * drawer flags.
 */
package com.teldalor.shell

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.teldalor.App
import com.teldalor.FreshAppData
import com.teldalor.notification.ErrorLogReporter
import com.teldalor.ui.screen.main.HomeScreen
import com.teldalor.ui.screen.main.NotificationDetailScreen
import com.teldalor.ui.screen.main.NotificationScreen
import com.teldalor.ui.screen.main.ToolboxScreen
import com.teldalor.ui.screen.settings.SettingsScreen
import com.teldalor.data.StatusEnum
import com.teldalor.ui.screen.task.TaskListScreen
import com.teldalor.ui.screen.task.TaskResultScreen
import com.teldalor.ui.state.file.FileOperationType
import com.teldalor.ui.state.main.MainState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.utils.SettingsUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import java.nio.file.Files
import java.util.logging.Logger

@OptIn(ExperimentalTestApi::class)
class MainWindowTest {
    @get:Rule
    val app = FreshAppData()

    @Before
    fun acceptAgreement() {
        SettingsUtils.setWelcomeAgreementAccepted(true)
    }

    @Test
    fun drawerEntriesOpenTheirScreensOnTheHomeStack() = runComposeUiTest {
        val koin = KoinPlatform.getKoin()
        // Attaching the reporter before logging makes the SEVERE record below become a
        // notification, which the banner then shows.
        ErrorLogReporter.attach(koin.get<NotificationState>())
        Logger.getLogger("com.teldalor.window").severe("copy failed")
        val mainState = koin.get<MainState>()
        setContent { App() }
        waitForIdle()
        // HomeScreen and TaskListScreen are compared with ===, as single objects, while the other
        // screens are checked by type with is.
        assertTrue(mainState.currentRoute === HomeScreen)

        // The banner shows the error: "view" opens its detail, "ignore" hides it.
        onNodeWithText("copy failed", substring = true).assertExists()
        onNodeWithText(AppStrings.ui_view).performClick()
        waitForIdle()
        assertTrue(mainState.currentRoute is NotificationDetailScreen)
        // Ignoring closes the banner, so its view button no longer exists afterwards.
        onNodeWithText(AppStrings.ui_ignore).performClick()
        waitForIdle()
        onNodeWithText(AppStrings.ui_view).assertDoesNotExist()

        onNodeWithTag("drawer-notifications").performClick()
        waitForIdle()
        assertTrue(mainState.currentRoute is NotificationScreen)
        // The notification stays in the list even though it was ignored in the banner.
        onNodeWithText("copy failed", substring = true).assertExists()

        onNodeWithTag("drawer-toolbox").performClick()
        waitForIdle()
        assertTrue(mainState.currentRoute is ToolboxScreen)

        onNodeWithTag("drawer-settings").performClick()
        waitForIdle()
        assertTrue(mainState.currentRoute is SettingsScreen)
    }

    @Test
    fun inANarrowWindowTheDrawerIsModalAndClosesWhenAScreenOpens() = runDesktopComposeUiTest(width = 500, height = 700) {
        val mainState = KoinPlatform.getKoin().get<MainState>()
        setContent { App() }
        waitForIdle()
        assertTrue(mainState.isModalNavigationDrawer.value && mainState.isExpandDrawer.value)
        onNodeWithTag("drawer-toolbox").performClick()
        waitForIdle()
        assertTrue(mainState.currentRoute is ToolboxScreen)
        assertFalse(mainState.isExpandDrawer.value)
        // Opened again from the state (the home screen's menu button does this).
        mainState.updateExpandDrawer(true)
        waitForIdle()
        // The close button inside the open modal drawer sets isExpandDrawer back to false.
        onNodeWithTag("drawer-close").performClick()
        waitForIdle()
        assertFalse(mainState.isExpandDrawer.value)
    }

    @Test
    fun theDrawersTaskSectionOpensTheTaskDialogItsResultAndTheTaskList() = runComposeUiTest {
        val root = Files.createTempDirectory("tasks").toFile()
        // src/d holds the file b.txt while dest/d/b.txt is already a folder with a file in it, so
        // copying d into dest with Replace meets a conflict on b.txt.
        File(root, "src/d/b.txt").apply { parentFile.mkdirs(); writeText("B") }
        File(root, "dest/d/b.txt/blocker").apply { parentFile.mkdirs(); writeText("x") }
        val taskState = KoinPlatform.getKoin().get<TaskState>()
        val task = taskState.addTask(
            Task(
                type = TaskType.Copy,
                status = StatusEnum.LOADING,
                params = mapOf("path" to File(root, "src/d").path, "target" to File(root, "dest").path, "conflict" to FileOperationType.Replace.name),
            )
        )
        // Busy-waits until the task leaves LOADING, so it is finished before the UI starts; !!
        // throws if the task is gone from TaskState.
        while (taskState.getTask(task.key)!!.status == StatusEnum.LOADING) Thread.sleep(10)
        val mainState = KoinPlatform.getKoin().get<MainState>()
        setContent { App() }
        // The drawer's task entry is labelled with the copy verb followed by the source folder
        // name d.
        onNodeWithText("${AppStrings.ui_copy} d").performClick()
        onNodeWithText(AppStrings.ui_view_result).performClick()
        waitForIdle()
        assertTrue(mainState.currentRoute is TaskResultScreen)
        // The task list button is found by its content description, not by a test tag.
        onNodeWithContentDescription(AppStrings.ui_task_list).performClick()
        waitForIdle()
        assertTrue(mainState.currentRoute === TaskListScreen)
    }
}
