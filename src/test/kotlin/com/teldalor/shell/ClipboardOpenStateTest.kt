/*
 * Checks the clipboard open flow against a Koin graph built on a new temporary data folder. Text
 * holding several existing paths raises a chooser, and picking one moves the file browser and
 * highlights the file. Text naming no path raises a text dialog, and a second start hands its
 * argument to the running one. The folder is set through the teldalor.data.dir system property
 * before initKoin, and stopKoin after each test lets the next one build a fresh graph.
 */
package com.teldalor.shell

import com.teldalor.SingleInstance
import com.teldalor.clipboard.ClipboardContent
import com.teldalor.clipboard.ClipboardTextOpenBus
import com.teldalor.clipboard.ClipboardTextDispatch
import com.teldalor.di.initKoin
import com.teldalor.ui.components.drawer.ClipboardOpenState
import com.teldalor.ui.components.drawer.ClipboardTextEntryMode
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import java.io.File
import java.nio.file.Files

class ClipboardOpenStateTest {
    private lateinit var folder: File

    @Before
    fun freshDataFolder() {
        // A new folder for every test, so data written by one test is not seen by the next.
        folder = Files.createTempDirectory("teldalor").toFile()
        // Set before initKoin so the graph it builds picks up this folder.
        System.setProperty("teldalor.data.dir", File(folder, "data").path)
        initKoin()
    }

    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun clipboardPathsOpenInTheBrowserThroughTheChooser() = runBlocking {
        val koin = KoinPlatform.getKoin()
        val state = koin.get<ClipboardOpenState>()
        val a = File(folder, "a").apply { mkdirs() }
        val b = File(folder, "b/notes.txt").apply { parentFile.mkdirs(); writeText("x") }

        // Two paths (one missing path is ignored): the chooser offers both.
        state.dispatchContent(
            ClipboardContent(texts = listOf("${a.path}\n${b.path}\n/no/such/path")),
            ClipboardTextEntryMode.Paste,
        )
        assertEquals(listOf(a.path, b.path), state.pathDialog.value!!.candidates.map { it.displayPath })
        // Index 1 is b, the file: the browser moves to its parent folder and the file itself
        // becomes the highlighted path.
        state.selectCandidate(1)
        assertNull(state.pathDialog.value)
        assertEquals(b.parent, koin.get<FileState>().path.value)
        assertEquals(b.path, koin.get<HomeState>().highlightPath.value)

        // Text naming no path is shown; a second start's hand-over also says the app was running.
        state.dispatchContent(ClipboardContent(texts = listOf("https://example.org/x")), ClipboardTextEntryMode.Open)
        assertTrue(state.textDialog.value is ClipboardTextDispatch.DownloadUrl)
        assertTrue(state.alreadyRunningDialog.value)
    }

    @Test
    fun aSecondStartHandsItsTextToTheRunningApp() = runBlocking {
        // The call with the empty argument claims the single instance; the next call, with a path,
        // cannot claim it, returns false and hands the path over instead.
        assertTrue(SingleInstance.acquireOrHandOver(""))
        assertFalse(SingleInstance.acquireOrHandOver(folder.path))
        // withTimeout ends the wait with an exception after 5 s if no event arrives.
        val received = withTimeout(5_000) { ClipboardTextOpenBus.events.first() }
        assertEquals(listOf(folder.path), received.texts)
    }
}
