/*
 * Tests FileState, NetworkState, favourites and recents against a network storage whose client,
 * FolderNetwork, maps every remote path onto a temp folder. The plain tests call the state objects
 * directly. The Compose tests render a screen under an AppNavigator whose stack starts with
 * HomeScreen, click tagged or labelled nodes, and wait until FileState's desk and path change.
 * Files are written through the client and checked straight on disk, or the other way round.
 */
package com.teldalor.ui.state.file

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.service.network.NetworkClient
import com.teldalor.service.network.fileInfo
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.file.FavoriteScreen
import com.teldalor.ui.screen.file.RecentScreen
import com.teldalor.ui.screen.main.HomeScreen
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.NetworkState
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
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files

/**
 * A storage whose connection works on a local folder, standing in for a server.
 */
private class FolderNetwork(private val root: File) : Network(name = "Test storage", protocol = "FTP") {
    /**
     * Maps a remote path to a file below root by stripping leading slashes. A failed mkdir, rename
     * or delete throws IllegalStateException through check.
     */
    override fun openClient(): NetworkClient = object : NetworkClient {
        fun file(path: String) = File(root, path.trimStart('/'))
        fun info(path: String, f: File) = fileInfo(path, f.isDirectory, f.length(), f.lastModified())
        // listFiles gives null for a missing folder, which !! turns into an exception. Child paths
        // are joined with one slash, so listing / yields /name.
        override fun list(path: String) = file(path).listFiles()!!.map { info(path.trimEnd('/') + "/" + it.name, it) }
        // Returns null when the path does not exist.
        override fun stat(path: String) = file(path).takeIf { it.exists() }?.let { info(path, it) }
        override fun createFolder(path: String) = check(file(path).mkdir())
        override fun rename(from: String, to: String) = check(file(from).renameTo(file(to)))
        override fun delete(path: String) = check(file(path).deleteRecursively())
        // .let {} drops the copied byte count so the override returns Unit.
        override fun download(path: String, output: OutputStream) = file(path).inputStream().use { it.copyTo(output) }.let {}
        override fun upload(path: String, input: InputStream) = file(path).outputStream().use { input.copyTo(it) }.let {}
        override fun close() {}
    }
}

/**
 * A connected network storage as a disk of the file screen.
 */
@OptIn(ExperimentalTestApi::class)
class NetworkDeskTest {
    private lateinit var root: File
    private val koin get() = KoinPlatform.getKoin()
    private val fileState get() = koin.get<FileState>()
    private val networkState get() = koin.get<NetworkState>()

    @get:Rule
    val app = FreshAppData()

    @Before
    fun setUp() {
        root = Files.createTempDirectory("storage").toFile()
    }

    @After
    fun tearDown() {
        root.deleteRecursively()
    }

    private fun addStorage(): NetworkEntry = runBlocking { networkState.addNetwork(FolderNetwork(root), false) }

    private fun ComposeUiTest.show(screen: AppScreenRoute) {
        // distinct keeps HomeScreen from appearing twice when it is itself the screen shown.
        val navigator = AppNavigator(listOf(HomeScreen, screen).distinct())
        setContent {
            CompositionLocalProvider(LocalAppNavigator provides navigator) { screen.Content() }
        }
        // Lets the first composition settle before the test clicks.
        waitForIdle()
    }

    @Test
    fun connectMakeAFolderOpenAFileThereAndRenameIt() = runBlocking {
        val entry = addStorage()
        networkState.connect(entry).getOrThrow()
        // Connecting makes the desk this exact network object and sets the path to /.
        assertTrue(fileState.deskType.value === entry.network)
        assertEquals("/", fileState.path.value)

        fileState.createFolder("/", "docs").getOrThrow()
        val note = fileState.createFile("/docs", "note.txt").getOrThrow()
        fileState.updatePath("/docs")
        assertEquals(listOf("note.txt"), fileState.fileAndFolder.map { it.name })
        // The content is written straight to the folder after the file is created, so reading it
        // through localCopy shows the download path works.
        File(root, "docs/note.txt").writeText("hello")
        assertEquals("hello", File(fileState.localCopy(note).getOrThrow().path).readText())

        val renamed = fileState.rename(note, "read.txt").getOrThrow()
        assertEquals("/docs/read.txt", renamed.path)
        assertTrue(File(root, "docs/read.txt").exists())
        // Renaming to the current name succeeds, while renaming onto another existing name fails
        // with the name-taken message.
        assertTrue(fileState.rename(renamed, "read.txt").isSuccess)
        fileState.createFile("/docs", "other.txt").getOrThrow()
        assertEquals(AppStrings.ui_rename_name_taken, fileState.rename(renamed, "other.txt").exceptionOrNull()?.message)
    }

    @Test
    fun aFavouriteAndARecentOnTheStorageConnectItAndOpenThere() = runComposeUiTest {
        val entry = addStorage()
        File(root, "docs").mkdir()
        File(root, "docs/read.txt").writeText("r")
        // These infos are built from entry.network, so they refer to this storage rather than the
        // local disk.
        val folder = entry.network.fileInfo("/docs", isDirectory = true)
        runBlocking {
            koin.get<FileFavoriteState>().addFavorite(folder)
            koin.get<FileRecentState>().record(entry.network.fileInfo("/docs/read.txt", isDirectory = false))
        }
        show(FavoriteScreen())
        onNodeWithTag("favorite:docs").performClick()
        // Clicking the favourite connects the storage and opens /docs, and only this one entry
        // ends up connected.
        waitUntil(timeoutMillis = 5000) { fileState.deskType.value === entry.network && fileState.path.value == "/docs" }
        assertTrue(networkState.connectedEntries.single().id == entry.id)

        // Switches back to local first, so the recent click has to move the desk back to the
        // storage.
        fileState.updateDesk(FileProtocol.Local, Local())
        show(RecentScreen())
        onNodeWithTag("recent:read.txt").performClick()
        val homeState = koin.get<HomeState>()
        // A recent file opens its parent folder and highlights the file's path.
        waitUntil(timeoutMillis = 5000) { homeState.highlightPath.value == "/docs/read.txt" }
        assertTrue(fileState.deskType.value === entry.network && fileState.path.value == "/docs")
    }

    @Test
    fun aFavouriteOfAStorageThatIsGoneIsReported() = runComposeUiTest {
        // A favourite pointing at a network id that no stored entry has; clicking it shows the
        // not-found text and leaves the desk local.
        val gone = FileSimpleInfo("docs", "/docs", true, protocol = FileProtocol.Network, protocolId = "99")
        runBlocking { koin.get<FileFavoriteState>().addFavorite(gone) }
        show(FavoriteScreen())
        onNodeWithTag("favorite:docs").performClick()
        waitUntil(timeoutMillis = 5000) { runCatching { onNodeWithText(AppStrings.ui_data_not_found).assertExists() }.isSuccess }
        assertTrue(fileState.deskType.value is Local)
    }

    @Test
    fun theDiskSwitchListsConnectedStoragesAndSwitchesBack() = runComposeUiTest {
        val entry = addStorage()
        runBlocking { networkState.connect(entry).getOrThrow() }
        show(HomeScreen)
        // Opens the disk switch, labelled with the connected storage's name, and picks Local. It
        // then reopens the switch through the Local label, the network section and the storage
        // name to switch back.
        onNodeWithText("Test storage").performClick()
        onNodeWithText(AppStrings.ui_local).performClick()
        waitUntil(timeoutMillis = 5000) { fileState.deskType.value is Local }
        onNodeWithText(AppStrings.ui_local).performClick()
        onNodeWithText(AppStrings.ui_network).performClick()
        onNodeWithText("Test storage").performClick()
        waitUntil(timeoutMillis = 5000) { fileState.deskType.value === entry.network }
    }
}
