/*
 * Tests two parts of the app's start: the first-run agreement screen, and the crash screen shown
 * after an uncaught exception. Each test starts on an empty data folder with Koin running, through
 * FreshAppData. A restart is simulated by calling stopKoin, then initKoin, then composing App
 * again. The data-folder system property stays set between the two runs, so the second run reads
 * what the first one wrote. Each test then checks which state survived the restart.
 */
package com.teldalor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.di.initKoin
import com.teldalor.ui.state.main.CrashState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import strings.AppStrings

@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun firstRunShowsAgreementAndAcceptingIsRemembered() {
        runComposeUiTest {
            setContent { App() }
            // Continue stays disabled until the agreement is accepted.
            onNodeWithText(AppStrings.ui_welcome_continue).assertIsNotEnabled()
            onNodeWithText(AppStrings.ui_welcome_accept).performClick()
            onNodeWithText(AppStrings.ui_welcome_continue).performClick()
            onNodeWithText(AppStrings.ui_welcome_title).assertDoesNotExist()
        }
        // A second start on the same data folder goes straight past the agreement.
        stopKoin()
        // The new Koin graph uses the same teldalor.data.dir, because FreshAppData sets it only
        // once, before the test.
        initKoin()
        runComposeUiTest {
            setContent { App() }
            onNodeWithText(AppStrings.ui_welcome_title).assertDoesNotExist()
        }
    }

    @Test
    fun uncaughtExceptionIsRecordedAndShownAtNextStart() {
        // With the handler cleared, the loop below can tell when the started services have
        // installed their own.
        Thread.setDefaultUncaughtExceptionHandler(null)
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch { runAppBusinessServices(KoinPlatform.getKoin()) }
        val crashState = KoinPlatform.getKoin().get<CrashState>()
        // This polls every 10 ms until runAppBusinessServices sets a default handler. Without the
        // wait, the thread's exception could arrive before the crash handler exists.
        while (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.sleep(10)
        // The exception is thrown on a plain thread and is not caught, so it goes to the default
        // uncaught-exception handler.
        val thread = Thread { throw IllegalStateException("boom") }
        thread.start()
        thread.join()
        // The services finish their start before Koin stops, or they would reach into a closed scope.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        // A non-null screen state shows that the handler recorded the crash in CrashState.
        assertNotNull(crashState.screenState.value)
        // The report is kept on disk, so a new start shows the crash screen first.
        stopKoin()
        initKoin()
        runComposeUiTest {
            setContent { App() }
            onNodeWithText(AppStrings.ui_crash_title).assertExists()
            onNodeWithText(AppStrings.ui_crash_dismiss).performClick()
            // Dismissing the crash leads to the welcome screen, because the agreement was never
            // accepted in this data folder.
            onNodeWithText(AppStrings.ui_welcome_title).assertExists()
        }
    }
}
