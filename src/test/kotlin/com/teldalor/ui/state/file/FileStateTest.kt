/*
 * Checks FileState.visibleFiles on five in-memory entries, the path and name rules of buildPath,
 * createFolder and VerificationUtils, and the recursive property summary. It also checks that
 * favourites, filters, bookmarks, recents and sort order survive a Koin stop and restart.
 * visibleFiles takes the entries, the filter definitions, the sort, the hidden flag, the picked
 * chips, the ignored type names and the search text as arguments, so its cases need no disk.
 */
package com.teldalor.ui.state.file

import com.teldalor.FreshAppData
import com.teldalor.data.file.FileFilterSort
import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.Local
import com.teldalor.di.initKoin
import com.teldalor.resumeRefresh
import com.teldalor.shouldRefreshFileScreenOnResume
import com.teldalor.ui.components.appbar.buildPath
import com.teldalor.ui.screen.main.HomeScreen
import com.teldalor.ui.state.main.MainState
import com.teldalor.utils.VerificationUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import java.io.File
import java.nio.file.Files

/**
 * The listing's sort, filter and path rules, and what the file states keep across a restart.
 */
class FileStateTest {
    private lateinit var root: File
    /**
     * Resolved on every access, so after the restart test calls initKoin this yields the new
     * container's instance.
     */
    private val fileState get() = KoinPlatform.getKoin().get<FileState>()

    @get:Rule
    val app = FreshAppData()

    @Before
    fun setUp() {
        root = Files.createTempDirectory("tree").toFile()
    }

    @After
    fun tearDown() {
        root.deleteRecursively()
    }

    /**
     * Builds an entry under /x without touching the disk; only files get a type, taken from
     * FileSimpleInfo.extensionOf, which the type sort and the filters use.
     */
    private fun entry(name: String, dir: Boolean = false, size: Long = 0, hidden: Boolean = false) =
        FileSimpleInfo(name, "/x/$name", dir, isHidden = hidden, size = size, mineType = if (dir) "" else FileSimpleInfo.extensionOf(name))

    /**
     * A filter named Image that matches .png and .jpg, so b.png belongs to it.
     */
    private val image = com.teldalor.db.FileFilter(1, FileFilterType("Image"), listOf(".png", ".jpg"))
    /**
     * Five entries: files of size 5 and 9, two folders and the hidden file .h.
     */
    private val all = listOf(entry("b.png", size = 5), entry("A.txt", size = 9), entry("zdir", true), entry("adir", true), entry(".h", hidden = true))

    @Test
    fun sortPutsFoldersFirstThenOrdersByKeyBothWays() {
        // Folders come first, then the rest in name order: adir, zdir, then A.txt and b.png.
        assertEquals(listOf("adir", "zdir", "A.txt", "b.png"), fileState.visibleFiles(all, emptyList(), FileFilterSort.NameAsc, false, emptyList(), emptySet(), "").map { it.name })
        // By size, b.png (5) comes before A.txt (9), and SizeDesc reverses that; by type, png
        // comes before txt.
        assertEquals(listOf("b.png", "A.txt"), fileState.visibleFiles(all, emptyList(), FileFilterSort.SizeAsc, false, emptyList(), emptySet(), "").filter { !it.isDirectory }.map { it.name })
        assertEquals(listOf("A.txt", "b.png"), fileState.visibleFiles(all, emptyList(), FileFilterSort.SizeDesc, false, emptyList(), emptySet(), "").filter { !it.isDirectory }.map { it.name })
        assertEquals(listOf("b.png", "A.txt"), fileState.visibleFiles(all, emptyList(), FileFilterSort.TypeAsc, false, emptyList(), emptySet(), "").filter { !it.isDirectory }.map { it.name })
    }

    @Test
    fun filterRulesForHiddenChipsIgnoredTypesAndSearch() {
        // Always passes the Image filter and NameAsc, and returns a set so order is not compared.
        fun names(hide: Boolean, picked: List<FileFilterType>, ignored: Set<String> = emptySet(), search: String = "") =
            fileState.visibleFiles(all, listOf(image), FileFilterSort.NameAsc, hide, picked, ignored, search).map { it.name }.toSet()
        // With the flag false, the hidden .h is left out; with true, it is listed.
        assertFalse(".h" in names(false, emptyList()))
        assertTrue(".h" in names(true, emptyList()))
        assertEquals(setOf("b.png"), names(false, listOf(FileFilterType("Image"))))
        // Picked chips add up: Folder plus Image keeps both folders and b.png.
        assertEquals(setOf("adir", "zdir", "b.png"), names(false, listOf(FileFilterType.Folder, FileFilterType("Image"))))
        // The Hidden chip alone keeps only the hidden entry, given the flag is true.
        assertEquals(setOf(".h"), names(true, listOf(FileFilterType.Hidden)))
        assertEquals(setOf("adir", "zdir", "A.txt"), names(false, emptyList(), ignored = setOf("Image")))
        // Search ignores case: DIR matches adir and zdir.
        assertEquals(setOf("adir", "zdir"), names(false, emptyList(), search = "DIR"))
    }

    @Test
    fun pathAndNameRules() {
        // The root's trailing slash is not doubled when segments are joined, and with no segments
        // the root comes back unchanged.
        assertEquals("/home/a/b", buildPath("/home/", listOf("a", "b"), "/"))
        assertEquals("/", buildPath("/", emptyList(), "/"))
        runBlocking {
            // A name that climbs out with .. is refused. ok succeeds the first time and fails the
            // second time because it then exists.
            assertTrue(fileState.createFolder(root.path, "../escape").isFailure)
            assertTrue(fileState.createFolder(root.path, "ok").isSuccess)
            assertTrue(fileState.createFolder(root.path, "ok").isFailure)
            // Listing a folder that does not exist gives a failure, not an empty list.
            assertTrue(fileState.getFileAndFolder(File(root, "missing").path).isFailure)
        }
        // Results expected from VerificationUtils: filterType is non-null for a blank name and for
        // image, and filterExtensions is null for webp but non-null for .PNG.
        assertNotNull(VerificationUtils.filterType(" ", emptyList()))
        assertNotNull(VerificationUtils.filterType("image", listOf(image)))
        assertNull(VerificationUtils.filterExtensions("webp", image.extensions))
        assertNotNull(VerificationUtils.filterExtensions(".PNG", image.extensions))
    }

    @Test
    fun propertiesCountEverythingBelowTheSelection() = runBlocking {
        File(root, "d/e").mkdirs()
        File(root, "d/e/f.bin").writeBytes(ByteArray(10))
        File(root, "g.bin").writeBytes(ByteArray(5))
        val picked = listOf(File(root, "d"), File(root, "g.bin")).map { fileState.getFile(it.path).getOrThrow()!! }
        val summary = fileState.summarizeFileProperties(picked) {}.getOrThrow()
        // fileCount 2 is f.bin and g.bin, folderCount 2 is d and e, and totalSize is 10 + 5 = 15
        // bytes.
        assertEquals(FilePropertySummary(1, 1, fileCount = 2, folderCount = 2, totalSize = 15), summary)
    }

    @Test
    fun favoritesFiltersBookmarksRecentsAndSortSurviveARestart() = runBlocking {
        File(root, "a.txt").writeText("a")
        val item = fileState.getFile(File(root, "a.txt").path).getOrThrow()!!
        val koin = KoinPlatform.getKoin()
        koin.get<FileFavoriteState>().toggleFavorite(item)
        koin.get<FileFilterState>().createFilter("Text")
        koin.get<FileBookmarkState>().add("Root", DrawerBookmarkType.Custom, root.path)
        koin.get<FileRecentState>().record(item)
        fileState.updateSortType(FileFilterSort.SizeDesc)
        // Rebuilding Koin gives new state objects, so each one has to read back what was saved;
        // each needs its sync or load call before the asserts.
        stopKoin()
        initKoin()
        val again = KoinPlatform.getKoin()
        again.get<FileFavoriteState>().sync()
        again.get<FileFilterState>().load()
        again.get<FileBookmarkState>().load()
        again.get<FileRecentState>().load()
        assertEquals(setOf(item.path), again.get<FileFavoriteState>().currentFavorites.value)
        assertEquals(listOf("Text"), again.get<FileFilterState>().filterFileTypes.map { it.type.name })
        assertEquals(listOf(root.path), again.get<FileBookmarkState>().bookmarks.map { it.path })
        assertEquals(listOf("a.txt"), again.get<FileRecentState>().recents.map { it.name })
        assertEquals(FileFilterSort.SizeDesc, again.get<FileState>().sortType.value)
    }

    @Test
    fun resumeRefreshReloadsTheListingOnlyWhenHomeIsOnTop() = runBlocking {
        fileState.updatePath(root.path)
        File(root, "new.txt").writeText("n")
        val mainState = KoinPlatform.getKoin().get<MainState>()
        // No top screen means no refresh, while HomeScreen on top means a refresh, with the other
        // two arguments false.
        assertFalse(shouldRefreshFileScreenOnResume(false, null, false))
        assertTrue(shouldRefreshFileScreenOnResume(false, HomeScreen, false))
        // new.txt was written after updatePath, so it shows up only if resumeRefresh reloads the
        // listing.
        resumeRefresh(false, fileState, mainState, Local(), root.path, emptySet())
        assertEquals(listOf("new.txt"), fileState.fileAndFolder.map { it.name })
    }
}
