/*
 * Tests FileEditorDocument, a paged editor over one file: opening, paging, jumps, search and
 * replace, undo and redo, encodings, newline styles and recovery copies. Each test gets a new temp
 * folder, and the data directory is a "data" subfolder inside it. That keeps search history and
 * recovery copies apart from the edited files, and all of them are removed after the test.
 * Documents are built writable and fully initialized by document(). Operations return Result, and
 * the tests read doc.state.value after each call.
 */
package com.teldalor.editor

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.nio.file.Files

class FileEditorDocumentTest {
    private lateinit var folder: File

    @Before
    fun freshDataFolder() {
        folder = Files.createTempDirectory("teldalor-editor").toFile()
        // Search history is stored here and is shared by all documents within one test.
        System.setProperty("teldalor.data.dir", File(folder, "data").path)
    }

    @After
    fun removeFolder() {
        folder.deleteRecursively()
    }

    /**
     * The text is written as raw bytes in the given charset, so tests can set the exact encoding
     * on disk.
     */
    private fun textFile(name: String, text: String, charset: java.nio.charset.Charset = Charsets.UTF_8) =
        File(folder, name).apply { writeBytes(text.toByteArray(charset)) }

    /**
     * Small page sizes split even short files into many pages. initialize() completes before the
     * document is returned, so its state is ready.
     */
    private fun document(file: File, pageSize: Int = FileEditorDocument.DEFAULT_PAGE_SIZE) =
        FileEditorDocument(file, writable = true, pageSize = pageSize).also { runBlocking { it.initialize().getOrThrow() } }

    /** Every page's text in order, read through the document. */
    private fun allPages(doc: FileEditorDocument): String = runBlocking {
        (0 until doc.state.value.pageCount).map { doc.goToPage(it).getOrThrow(); doc.state.value.pageText }.joinToString("")
    }

    @Test
    fun largeFileOpensAtOnceAndPages() = runBlocking {
        val file = File(folder, "big.txt")
        // Each line is 27 to 33 bytes, so 1,500,000 lines make more than 40,000,000 bytes.
        file.bufferedWriter().use { out -> for (i in 1..1_500_000) out.write("line $i of a generated file\n") }
        assertTrue(file.length() > 40_000_000)
        val started = System.nanoTime()
        val doc = document(file)
        // Nanoseconds divided by 1,000,000 give milliseconds, so opening must take under 3
        // seconds.
        assertTrue((System.nanoTime() - started) / 1_000_000 < 3_000)
        val state = doc.state.value
        // Only the first page (its window plus the rest of its last line) is read.
        assertTrue(state.pageText.length <= 2 * FileEditorDocument.DEFAULT_PAGE_SIZE)
        // The page count is already known right after opening, even though only the first page has
        // been read.
        assertTrue(state.pageCount > 600)
        assertTrue(state.pageText.startsWith("line 1 of"))
        doc.goToPage(state.pageCount - 1).getOrThrow()
        assertTrue(doc.state.value.pageText.endsWith("line 1500000 of a generated file\n"))
        doc.goToPage(1).getOrThrow()
        // Page 1 begins at the start of a line, not partway through one.
        assertTrue(doc.state.value.pageText.first().isLetter() && doc.state.value.pageText.startsWith("line "))
    }

    @Test
    fun jumpsLandWhereAsked() = runBlocking {
        val file = textFile("lines.txt", (1..2000).joinToString("") { "row $it\n" })
        val doc = document(file, pageSize = 256)
        // The text from the selection start up to the next line break is the line the caret landed
        // on.
        fun caretLine(): String = doc.state.value.let { s -> s.pageText.substring(s.selection!!.start).substringBefore('\n') }

        doc.goToLine(1234).getOrThrow()
        assertEquals("row 1234", caretLine())
        val offset = file.readText().indexOf("row 777\n").toLong()
        doc.goToByteOffset(offset).getOrThrow()
        assertEquals("row 777", caretLine())
        doc.goToPercentage(50.0).getOrThrow()
        val half = file.length() / 2
        // The middle byte must fall inside the page that was opened. pageEndByte is exclusive.
        assertTrue(doc.state.value.pageStartByte <= half && half < doc.state.value.pageEndByte)
        doc.goToPage(3).getOrThrow()
        assertEquals(3L, doc.state.value.pageIndex)
        // Page indexes start at 0, so pageCount is one past the last page.
        assertFalse(doc.goToPage(doc.state.value.pageCount).isSuccess)
        assertFalse(doc.goToLine(2002).isSuccess)
        assertTrue(doc.goToLine(2001).isSuccess)
    }

    @Test
    fun replaceAllAndSaveWriteTheRightBytes() = runBlocking {
        // Every line ends with CRLF, which the saved file must keep.
        val text = (1..300).joinToString("") { "foo $it aaa\r\n" }
        val file = textFile("replace.txt", text)
        val doc = document(file, pageSize = 200)
        // The query is in upper case while the text has "foo", so this search ignores case.
        val search = EditorSearchRequest("FOO")
        val result = doc.replaceAll(EditorReplaceRequest(search, "barbaz")).getOrThrow()
        assertEquals(300, result.replacedCount)
        // In each "aaa", "aa" matches at index 0 and again, overlapping, at index 1. Only the
        // first match is replaced and the second is skipped, so 300 lines give 300 replaced and
        // 300 skipped.
        val overlap = doc.replaceAll(EditorReplaceRequest(EditorSearchRequest("aa"), "b")).getOrThrow()
        assertEquals(300 to 300, overlap.replacedCount to overlap.skippedOverlappingCount)
        assertTrue(doc.state.value.dirty)
        doc.save().getOrThrow()
        // The expected text still has "\r\n", so save keeps the file's newline style.
        assertEquals(text.replace("foo", "barbaz").replace("aaa", "ba"), file.readText())
        assertFalse(doc.state.value.dirty)
    }

    @Test
    fun searchGoesToResultsReplacesOneAndKeepsHistory() = runBlocking {
        val file = textFile("search.txt", (1..50).joinToString("") { "item $it\n" })
        val doc = document(file, pageSize = 64)
        // The pattern matches "item 40" to "item 49". Item N sits on line N, so the line numbers
        // are 40 to 49.
        doc.startSearch(EditorSearchRequest("item 4\\d", regex = true)).getOrThrow()
        val results = doc.state.value.searchResults
        assertEquals((40..49).map { it.toLong() }, results.map { it.lineNumber })
        doc.goToSearchResult(results[2]).getOrThrow()
        val state = doc.state.value
        assertEquals("item 42", state.pageText.substring(state.selection!!.start, state.selection!!.end))
        // Group 1 of "item (4)2" is "4", so "item 42" becomes "found 4".
        doc.replaceCurrent(EditorReplaceRequest(EditorSearchRequest("item (4)2", regex = true), "found $1"), results[2]).getOrThrow()
        doc.save().getOrThrow()
        // The neighbouring lines are unchanged, so only the current result was replaced.
        assertTrue(file.readText().contains("\nfound 4\nitem 43\n"))
        doc.startSearch(EditorSearchRequest("item 1")).getOrThrow()
        // A new document on another file sees the same history, newest first.
        val other = document(textFile("other.txt", "x"))
        // Only queries passed to startSearch appear in history; the replace request's pattern does
        // not.
        assertEquals(listOf("item 1", "item 4\\d"), other.state.value.searchHistory.map { it.query })
        other.deleteSearchHistory(other.state.value.searchHistory[0]).getOrThrow()
        assertEquals(listOf("item 4\\d"), other.state.value.searchHistory.map { it.query })
        other.clearSearchHistory().getOrThrow()
        // A cleared history is also empty for a new document on the first file.
        assertTrue(document(file).state.value.searchHistory.isEmpty())
    }

    @Test
    fun undoAndRedoAcrossPages() = runBlocking {
        val text = (1..100).joinToString("") { "a$it\n" }
        val file = textFile("undo.txt", text)
        val doc = document(file, pageSize = 50)
        // This replaces text on all 100 lines, including pages that were never shown.
        doc.replaceAll(EditorReplaceRequest(EditorSearchRequest("a"), "bb")).getOrThrow()
        doc.goToPage(1).getOrThrow()
        // The typed text is a second, separate undo step, made on page 1.
        doc.updatePageText(doc.state.value.pageText + "typed\n")
        assertEquals(text.replace("a", "bb"), allPages(doc).replace("typed\n", ""))
        doc.undo().getOrThrow()
        assertFalse(allPages(doc).contains("typed"))
        // The second undo reverts replaceAll, which brings back the saved content, so dirty and
        // canUndo both become false.
        doc.undo().getOrThrow()
        assertEquals(text, allPages(doc))
        assertFalse(doc.state.value.dirty)
        assertFalse(doc.state.value.canUndo)
        doc.redo().getOrThrow()
        assertEquals(text.replace("a", "bb"), allPages(doc))
        // Redo followed by save writes the redone text to disk.
        doc.save().getOrThrow()
        assertEquals(text.replace("a", "bb"), file.readText())
    }

    @Test
    fun pageEdgesNeverCutLinesOrCharacters() = runBlocking {
        // Short lines, one line longer than a page, and multi-byte characters on the edges.
        val text = "short\n" + "é".repeat(150) + "\n" + (1..40).joinToString("") { "线$it\n" } + "end"
        val file = textFile("edges.txt", text)
        val doc = document(file, pageSize = 64)
        val pages = (0 until doc.state.value.pageCount).map { doc.goToPage(it).getOrThrow(); doc.state.value.pageText }
        // The pages joined in order equal the file, so no byte is lost or doubled at page edges.
        assertEquals(text, pages.joinToString(""))
        // Where a page's window holds a line break, the page starts on a new line.
        pages.filter { '线' in it }.drop(1).forEach { assertTrue(it, it.startsWith("线") || it == "end") }
        val empty = document(textFile("empty.txt", ""))
        // An empty file still has one page, with empty text.
        assertEquals(1L to "", empty.state.value.pageCount to empty.state.value.pageText)
    }

    @Test
    fun encodingsAndNewlinesAreDetectedKeptAndChanged() = runBlocking {
        // FF FE is the UTF-16LE byte order mark.
        val bom = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
        val utf16 = File(folder, "utf16.txt").apply { writeBytes(bom + "héllo\r\nwörld\r\n".repeat(20).toByteArray(Charsets.UTF_16LE)) }
        val doc = document(utf16, pageSize = 64)
        assertEquals(EditorTextEncoding.UTF_16LE, doc.state.value.encoding)
        assertEquals(EditorNewlineStyle.CRLF, doc.state.value.newlineStyle)
        // The page text holds only "\n" and no mark; the CRLF and the byte order mark are kept
        // apart as encoding and newline style.
        assertEquals("héllo\nwörld\n".repeat(20), allPages(doc))
        doc.replaceAll(EditorReplaceRequest(EditorSearchRequest("wörld"), "welt")).getOrThrow()
        // Other page edges under another encoding would put the edits over the wrong bytes.
        assertFalse(doc.setEncoding(EditorTextEncoding.UTF_8).isSuccess)
        doc.save().getOrThrow()
        // Saving writes the byte order mark and CRLF back in UTF-16LE.
        assertArrayEquals(bom + "héllo\r\nwelt\r\n".repeat(20).toByteArray(Charsets.UTF_16LE), utf16.readBytes())

        val gbk = textFile("gbk.txt", "中文\n", charset("GBK"))
        val gbkDoc = document(gbk)
        // GBK bytes are not detected as GBK; this file opens as ISO_8859_1.
        assertEquals(EditorTextEncoding.ISO_8859_1, gbkDoc.state.value.encoding)
        // Switching the encoding succeeds here because no edits are pending.
        gbkDoc.setEncoding(EditorTextEncoding.GBK).getOrThrow()
        assertEquals("中文\n", gbkDoc.state.value.pageText)
        gbkDoc.setNewlineStyle(EditorNewlineStyle.CRLF).getOrThrow()
        gbkDoc.save().getOrThrow()
        // The newline style chosen before saving is the one written to disk.
        assertArrayEquals("中文\r\n".toByteArray(charset("GBK")), gbk.readBytes())
    }

    @Test
    fun recoveryCopyAfterUncleanExitIsRestoredOrDiscarded() = runBlocking {
        val file = textFile("recover.txt", "one\ntwo\n")
        val doc = document(file)
        doc.replaceAll(EditorReplaceRequest(EditorSearchRequest("two"), "2")).getOrThrow()
        // Closing without saving leaves a recovery copy in the data folder.
        doc.close() // the program ends without saving

        val reopened = document(file)
        assertTrue(reopened.state.value.recoveryAvailable)
        assertFalse(reopened.state.value.recoverySourceChanged)
        // The restored edit leaves the document dirty, because the file on disk still has the old
        // text.
        reopened.restoreRecovery(overrideSourceConflict = false).getOrThrow()
        assertEquals("one\n2\n", reopened.state.value.pageText)
        assertTrue(reopened.state.value.dirty)
        reopened.close()

        // The file changed meanwhile: restoring asks for the override, discarding removes the copy.
        file.writeText("one\ntwo\nthree\n")
        val changed = document(file)
        assertTrue(changed.state.value.recoverySourceChanged)
        assertFalse(changed.restoreRecovery(overrideSourceConflict = false).isSuccess)
        changed.discardRecovery().getOrThrow()
        // After the copy is discarded, a fresh document finds none.
        assertFalse(document(file).state.value.recoveryAvailable)
    }
}
