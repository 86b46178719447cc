package com.teldalor.editor

import com.teldalor.utils.PathUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import strings.AppStrings
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A character range of the current page that the editor selects after a jump or a search result.
 */
data class EditorSelection(val start: Int, val end: Int)

/**
 * What the editor shows: the current page of [pageCount] with its text, where it lies in the file,
 * the encoding and newline style, undo/redo, search and recovery. [revision] changes whenever the
 * document (not the text field) puts new text or a new [selection] on the page.
 */
data class FileEditorDocumentState(
    val path: String = "",
    val fileName: String = "",
    val fileSize: Long = 0L,
    val writable: Boolean = false,
    val loading: Boolean = true,
    val pageIndex: Long = 0L,
    val pageCount: Long = 0L,
    val pageText: String = "",
    val pageStartByte: Long = 0L,
    val pageEndByte: Long = 0L,
    val firstLineNumber: Long = 1L,
    val revision: Long = 0L,
    val selection: EditorSelection? = null,
    val encoding: EditorTextEncoding = EditorTextEncoding.UTF_8,
    val newlineStyle: EditorNewlineStyle = EditorNewlineStyle.LF,
    val dirty: Boolean = false,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val searching: Boolean = false,
    val searchResults: List<EditorSearchResult> = emptyList(),
    val searchTruncated: Boolean = false,
    val searchHistory: List<EditorSearchHistoryEntry> = emptyList(),
    val recoveryAvailable: Boolean = false,
    val recoverySourceChanged: Boolean = false,
)

/**
 * A text file opened in pages of about [pageSize] bytes, so a file of any size opens at once and
 * only the pages looked at are read. Page boundaries fall after a line break where one lies in
 * the page's byte window, so lines are not cut. Edited pages are held as text until [save], which
 * writes every page (edited ones in the current encoding and newline style) to a temporary file
 * and moves it over the original. While there are unsaved edits, a recovery copy of the edited
 * pages is kept in the data folder; after an unclean exit [initialize] offers it for
 * [restoreRecovery] or [discardRecovery]. Every operation returns a [Result] whose failure message
 * is meant for the user.
 */
class FileEditorDocument(
    val file: File,
    val writable: Boolean,
    private val pageSize: Int = DEFAULT_PAGE_SIZE,
    private val dataFolder: File = File(PathUtils.getDataPath(), "editor"),
) {
    private val _state = MutableStateFlow(
        FileEditorDocumentState(path = file.path, fileName = file.name, writable = writable),
    )
    val state: StateFlow<FileEditorDocumentState> = _state.asStateFlow()

    private val lock = Mutex()
    private val recoveryLock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val searchGeneration = AtomicLong()
    private val recoveryPending = AtomicBoolean(false)
    private val json = Json { ignoreUnknownKeys = true }

    private var index: SourceIndex? = null
    private var encoding: EditorTextEncoding? = null
    private var sourceNewline = EditorNewlineStyle.LF
    private var newline = EditorNewlineStyle.LF

    /** Text of the pages edited since the last save, by page index. */
    private val edited = ConcurrentHashMap<Long, String>()
    private val undoStack = ArrayDeque<List<PageChange>>()
    private val redoStack = ArrayDeque<List<PageChange>>()

    private val recoveryFile: File
        get() = File(File(dataFolder, "recovery"), sha256(file.absolutePath).take(32) + ".json")
    private val historyFile: File get() = File(dataFolder, "search-history.json")

    /**
     * Detects the encoding (byte order mark, else UTF-8 when the start decodes as UTF-8, else
     * ISO-8859-1) and the newline style, shows the first page and looks for a recovery copy.
     */
    suspend fun initialize(): Result<Unit> = locked {
        openIndex(encoding ?: detectEncoding())
        showPage(0L, null)
        val recovery = readRecovery()
        _state.update {
            it.copy(
                searchHistory = readHistory(),
                recoveryAvailable = recovery != null,
                recoverySourceChanged = recovery != null && recovery.sourceChanged(),
            )
        }
    }

    /**
     * Reads the file again, dropping unsaved edits; without [force] it fails while there are any.
     */
    suspend fun reload(force: Boolean): Result<Unit> = locked {
        require(force || edited.isEmpty()) { AppStrings.ui_editor_unsaved_changes }
        clearEdits()
        openIndex(encoding ?: detectEncoding())
        writeRecovery()
        showPage(_state.value.pageIndex.coerceAtMost(requireIndex().pageCount - 1), null)
    }

    /** Shows page [pageIndex] (zero-based). */
    suspend fun goToPage(pageIndex: Long): Result<Unit> = locked {
        val pages = requireIndex().pageCount
        require(pageIndex in 0 until pages) { AppStrings.ui_editor_page_out_of_range_arg0.format(pages.toString()) }
        showPage(pageIndex, null)
    }

    /** Shows the page holding the start of line [lineNumber] (one-based) and puts the caret there. */
    suspend fun goToLine(lineNumber: Long): Result<Unit> = locked {
        val index = requireIndex()
        var linesBefore = 0L
        var page = 0L
        while (true) {
            val count = lineCount(page)
            val last = page == index.pageCount - 1
            if (lineNumber in 1..linesBefore + count || (last && lineNumber == linesBefore + count + 1)) break
            require(!last) { AppStrings.ui_editor_line_out_of_range_arg0.format((linesBefore + count + 1).toString()) }
            linesBefore += count
            page++
        }
        val text = pageText(page)
        var offset = 0
        repeat((lineNumber - 1 - linesBefore).toInt()) { offset = text.indexOf('\n', offset) + 1 }
        showPage(page, EditorSelection(offset, offset))
    }

    /** Shows the page holding byte [offset] of the file and puts the caret at that byte. */
    suspend fun goToByteOffset(offset: Long): Result<Unit> = locked {
        val index = requireIndex()
        require(offset in 0..index.size) { AppStrings.ui_editor_byte_offset_out_of_range_arg0.format(index.size.toString()) }
        showByteOffset(offset)
    }

    /** Shows the page at [percentage] (0 to 100) of the file's length. */
    suspend fun goToPercentage(percentage: Double): Result<Unit> = locked {
        require(percentage in 0.0..100.0) { AppStrings.ui_editor_percentage_out_of_range }
        val index = requireIndex()
        showByteOffset(index.dataStart + ((index.size - index.dataStart) * (percentage / 100.0)).toLong())
    }

    /**
     * Finds every match of [request] (at most [MAX_SEARCH_RESULTS]; plain text matches may
     * overlap) into the state's results, and puts the search first in the history. A
     * [cancelSearch] stops it with the results found so far.
     */
    suspend fun startSearch(request: EditorSearchRequest): Result<Unit> = locked {
        require(request.query.isNotEmpty()) { AppStrings.ui_editor_search_empty }
        val pattern = searchPattern(request)
        val generation = searchGeneration.incrementAndGet()
        addHistory(EditorSearchHistoryEntry(request.query, request.matchCase, request.regex))
        _state.update { it.copy(searching = true, searchResults = emptyList(), searchTruncated = false) }
        val results = mutableListOf<EditorSearchResult>()
        val pages = request.pageIndex?.let { it..it } ?: (0 until requireIndex().pageCount)
        var linesBefore = if (request.pageIndex == null) 0L else linesBefore(request.pageIndex)
        try {
            for (page in pages) {
                if (searchGeneration.get() != generation || results.size >= MAX_SEARCH_RESULTS) break
                val text = pageText(page)
                val lineStarts = mutableListOf(0).apply { text.forEachIndexed { i, c -> if (c == '\n') add(i + 1) } }
                for (range in matches(text, pattern, request)) {
                    if (results.size >= MAX_SEARCH_RESULTS) break
                    val line = lineStarts.binarySearch(range.first).let { if (it >= 0) it else -it - 2 }
                    val lineEnd = text.indexOf('\n', lineStarts[line]).let { if (it < 0) text.length else it }
                    results += EditorSearchResult(
                        pageIndex = page,
                        start = range.first,
                        end = range.last + 1,
                        lineNumber = linesBefore + line + 1,
                        preview = text.substring(lineStarts[line], lineEnd).take(PREVIEW_LENGTH),
                    )
                }
                linesBefore += lineStarts.size - 1
            }
        } finally {
            _state.update {
                it.copy(searching = false, searchResults = results.toList(), searchTruncated = results.size >= MAX_SEARCH_RESULTS)
            }
        }
    }

    /** Stops a running search. */
    fun cancelSearch() {
        searchGeneration.incrementAndGet()
    }

    /** Shows the page of [result] with the match selected. */
    suspend fun goToSearchResult(result: EditorSearchResult): Result<Unit> = locked {
        showPage(result.pageIndex, EditorSelection(result.start, result.end))
    }

    /**
     * Replaces the match [result] if it still matches [request], as one undo step, and moves the
     * later results of that page by the change in length.
     */
    suspend fun replaceCurrent(request: EditorReplaceRequest, result: EditorSearchResult): Result<EditorReplaceResult> = locked {
        requireWritable()
        val pattern = searchPattern(request.search)
        val text = pageText(result.pageIndex)
        val match = if (result.end <= text.length) pattern.matchAt(text, result.start) else null
        require(match != null && match.range.last + 1 == result.end) { AppStrings.ui_editor_match_changed }
        val replacement = if (request.search.regex) expandReplacement(request.replacement, match) else request.replacement
        val newText = text.replaceRange(result.start, result.end, replacement)
        applyEdit(listOf(PageChange(result.pageIndex, edited[result.pageIndex], newText)))
        val delta = replacement.length - (result.end - result.start)
        _state.update { state ->
            state.copy(
                searchResults = state.searchResults.filter { it != result }.map {
                    if (it.pageIndex == result.pageIndex && it.start >= result.end) it.copy(start = it.start + delta, end = it.end + delta) else it
                },
            )
        }
        showPage(result.pageIndex, EditorSelection(result.start, result.start + replacement.length))
        EditorReplaceResult(replacedCount = 1)
    }

    /**
     * Replaces every match of [request] in its scope as one undo step. Of overlapping plain-text
     * matches the first is replaced and the others are counted as skipped.
     */
    suspend fun replaceAll(request: EditorReplaceRequest): Result<EditorReplaceResult> = locked {
        requireWritable()
        require(request.search.query.isNotEmpty()) { AppStrings.ui_editor_search_empty }
        val pattern = searchPattern(request.search)
        val changes = mutableListOf<PageChange>()
        var replaced = 0
        var skipped = 0
        val pages = request.search.pageIndex?.let { it..it } ?: (0 until requireIndex().pageCount)
        for (page in pages) {
            val text = pageText(page)
            val builder = StringBuilder()
            var copiedUntil = 0
            val replacedBefore = replaced
            for (range in matches(text, pattern, request.search)) {
                if (range.first < copiedUntil) {
                    skipped++
                    continue
                }
                builder.append(text, copiedUntil, range.first)
                builder.append(
                    if (request.search.regex) expandReplacement(request.replacement, pattern.matchAt(text, range.first)!!) else request.replacement,
                )
                copiedUntil = range.last + 1
                replaced++
            }
            if (replaced == replacedBefore) continue
            builder.append(text, copiedUntil, text.length)
            changes += PageChange(page, edited[page], builder.toString())
        }
        if (changes.isNotEmpty()) {
            applyEdit(changes)
            _state.update { it.copy(searchResults = emptyList()) }
            showPage(_state.value.pageIndex, null)
        }
        EditorReplaceResult(replacedCount = replaced, skippedOverlappingCount = skipped)
    }

    /** Empties the search history. */
    suspend fun clearSearchHistory(): Result<Unit> = locked { writeHistory(emptyList()) }

    /** Removes [entry] from the search history. */
    suspend fun deleteSearchHistory(entry: EditorSearchHistoryEntry): Result<Unit> = locked {
        writeHistory(_state.value.searchHistory - entry)
    }

    /**
     * Puts [text] on the current page as typed in the editor; one undo step per call.
     */
    fun updatePageText(text: String) {
        val state = _state.value
        if (!writable || state.loading || text == state.pageText) return
        val change = PageChange(state.pageIndex, edited[state.pageIndex], text)
        synchronized(undoStack) {
            undoStack.addLast(listOf(change))
            if (undoStack.size > MAX_UNDO) undoStack.removeFirst()
            redoStack.clear()
        }
        edited[state.pageIndex] = text
        _state.update { it.copy(pageText = text, selection = null, dirty = true, canUndo = true, canRedo = false) }
        // Typing is written to the recovery copy at most every RECOVERY_DELAY_MS, not per key.
        if (recoveryPending.compareAndSet(false, true)) {
            scope.launch {
                delay(RECOVERY_DELAY_MS)
                recoveryPending.set(false)
                writeRecovery()
            }
        }
    }

    /** Takes back the last edit and shows its page. */
    suspend fun undo(): Result<Unit> = locked {
        val changes = synchronized(undoStack) { undoStack.removeLastOrNull()?.also { redoStack.addLast(it) } } ?: return@locked
        changes.forEach { setPage(it.pageIndex, it.before) }
        afterEdit()
        showPage(changes.first().pageIndex, null)
    }

    /** Makes the last undone edit again and shows its page. */
    suspend fun redo(): Result<Unit> = locked {
        val changes = synchronized(undoStack) { redoStack.removeLastOrNull()?.also { undoStack.addLast(it) } } ?: return@locked
        changes.forEach { setPage(it.pageIndex, it.after) }
        afterEdit()
        showPage(changes.first().pageIndex, null)
    }

    /**
     * Reads the file as [encoding] from now on; fails while there are unsaved edits.
     */
    suspend fun setEncoding(encoding: EditorTextEncoding): Result<Unit> = locked {
        require(edited.isEmpty()) { AppStrings.ui_editor_unsaved_changes }
        clearEdits()
        openIndex(encoding)
        showPage(_state.value.pageIndex.coerceAtMost(requireIndex().pageCount - 1), null)
    }

    /** Writes every line break as [style] on the next save. */
    suspend fun setNewlineStyle(style: EditorNewlineStyle): Result<Unit> = locked {
        requireWritable()
        newline = style
        afterEdit()
    }

    /**
     * Writes the document to the file: pages left as they were are copied byte for byte (unless
     * the newline style changed), edited pages are encoded; then the recovery copy is removed.
     */
    suspend fun save(): Result<Unit> = locked {
        requireWritable()
        val index = requireIndex()
        val encoding = requireNotNull(encoding)
        val temp = File(file.absoluteFile.parentFile, ".${file.name}.teldalor-save")
        try {
            RandomAccessFile(file, "r").use { source ->
                temp.outputStream().buffered().use { out ->
                    out.write(source.readRange(0, index.dataStart))
                    for (page in 0 until index.pageCount) {
                        val text = edited[page]
                        when {
                            text != null -> out.write(text.replace("\n", newline.value).toByteArray(encoding.charset))
                            newline != sourceNewline -> out.write(pageText(page).replace("\n", newline.value).toByteArray(encoding.charset))
                            else -> out.write(source.readRange(index.start(page), index.start(page + 1)))
                        }
                    }
                }
            }
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            temp.delete()
        }
        val page = _state.value.pageIndex
        val style = newline
        clearEdits()
        openIndex(encoding)
        sourceNewline = style
        newline = style
        recoveryLock.withLock { recoveryFile.delete() }
        _state.update { it.copy(recoveryAvailable = false, recoverySourceChanged = false) }
        showPage(page.coerceAtMost(requireIndex().pageCount - 1), null)
    }

    /**
     * Puts the edits of the recovery copy back as unsaved edits. When the file changed since the
     * copy was made this fails unless [overrideSourceConflict].
     */
    suspend fun restoreRecovery(overrideSourceConflict: Boolean): Result<Unit> = locked {
        requireWritable()
        val recovery = requireNotNull(readRecovery()) { AppStrings.ui_editor_no_recovery_copy }
        require(overrideSourceConflict || !recovery.sourceChanged()) { AppStrings.ui_editor_recovery_source_changed }
        clearEdits()
        openIndex(EditorTextEncoding.valueOf(recovery.encoding))
        newline = EditorNewlineStyle.valueOf(recovery.newline)
        val pages = requireIndex().pageCount
        recovery.pages.forEach { (page, text) -> if (page < pages) edited[page] = text }
        _state.update { it.copy(recoveryAvailable = false, recoverySourceChanged = false) }
        afterEdit()
        showPage(recovery.pages.keys.minOrNull()?.coerceAtMost(pages - 1) ?: 0L, null)
    }

    /** Deletes the recovery copy. */
    suspend fun discardRecovery(): Result<Unit> = locked {
        recoveryLock.withLock { recoveryFile.delete() }
        _state.update { it.copy(recoveryAvailable = false, recoverySourceChanged = false) }
    }

    /** Stops background work; the recovery copy stays unless it was saved or discarded. */
    fun close() {
        cancelSearch()
        scope.cancel()
    }

    private suspend fun <T> locked(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                Result.success(block())
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(if (e.message == null) IllegalStateException(AppStrings.ui_file_loading_failed, e) else e)
            }
        }
    }

    private fun requireIndex(): SourceIndex = checkNotNull(index) { AppStrings.ui_file_loading_failed }

    private fun requireWritable() = check(writable) { AppStrings.ui_read_only }

    private fun openIndex(encoding: EditorTextEncoding) {
        require(file.isFile) { AppStrings.ui_data_not_found }
        this.encoding = encoding
        val size = file.length()
        val head = RandomAccessFile(file, "r").use { it.readRange(0, minOf(size, DETECT_BYTES.toLong())) }
        val bom = encoding.bom
        val dataStart = if (bom.isNotEmpty() && head.size >= bom.size && head.copyOf(bom.size).contentEquals(bom)) bom.size.toLong() else 0L
        val sample = String(head, dataStart.toInt(), head.size - dataStart.toInt(), encoding.charset)
        val detected = when {
            sample.contains("\r\n") -> EditorNewlineStyle.CRLF
            sample.contains('\n') -> EditorNewlineStyle.LF
            sample.contains('\r') -> EditorNewlineStyle.CR
            else -> EditorNewlineStyle.LF
        }
        if (index == null || edited.isEmpty()) {
            sourceNewline = detected
            if (edited.isEmpty()) newline = detected
        }
        index = SourceIndex(file, size, file.lastModified(), dataStart, pageSize, encoding, (if (sourceNewline == EditorNewlineStyle.CR) "\r" else "\n").toByteArray(encoding.charset))
    }

    private fun detectEncoding(): EditorTextEncoding {
        val head = RandomAccessFile(file, "r").use { it.readRange(0, minOf(file.length(), DETECT_BYTES.toLong())) }
        listOf(EditorTextEncoding.UTF_8_BOM, EditorTextEncoding.UTF_16LE, EditorTextEncoding.UTF_16BE).forEach {
            if (head.size >= it.bom.size && head.copyOf(it.bom.size).contentEquals(it.bom)) return it
        }
        // A multi-byte character cut at the end of the sample is not an error.
        val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
        val whole = head.size < DETECT_BYTES
        for (cut in 0..(if (whole) 0 else 3)) {
            try {
                decoder.reset().decode(ByteBuffer.wrap(head, 0, head.size - cut))
                return EditorTextEncoding.UTF_8
            } catch (_: CharacterCodingException) {
            }
        }
        return EditorTextEncoding.ISO_8859_1
    }

    /** Text of [page]: its edit, else its bytes decoded with line breaks as `\n`. */
    private fun pageText(page: Long): String = edited[page] ?: requireIndex().let { index ->
        val bytes = RandomAccessFile(index.file, "r").use { it.readRange(index.start(page), index.start(page + 1)) }
        String(bytes, index.encoding.charset).replace("\r\n", "\n").replace('\r', '\n')
    }

    private fun lineCount(page: Long): Long = edited[page]?.count { it == '\n' }?.toLong() ?: requireIndex().lineCount(page)

    private fun linesBefore(page: Long): Long {
        var lines = 0L
        for (p in 0 until page) lines += lineCount(p)
        return lines
    }

    private fun showByteOffset(offset: Long) {
        val index = requireIndex()
        var page = ((offset - index.dataStart).coerceAtLeast(0) / pageSize).coerceIn(0, index.pageCount - 1)
        while (page > 0 && index.start(page) > offset) page--
        while (page + 1 < index.pageCount && index.start(page + 1) <= offset) page++
        val start = index.start(page)
        val before = if (offset <= start) 0 else {
            val bytes = RandomAccessFile(index.file, "r").use { it.readRange(start, offset) }
            String(bytes, index.encoding.charset).replace("\r\n", "\n").replace('\r', '\n').length
        }
        val caret = before.coerceAtMost(pageText(page).length)
        showPage(page, EditorSelection(caret, caret))
    }

    private fun showPage(page: Long, selection: EditorSelection?) {
        val index = requireIndex()
        val text = pageText(page)
        val firstLine = linesBefore(page) + 1
        _state.update {
            it.copy(
                loading = false,
                fileSize = index.size,
                pageIndex = page,
                pageCount = index.pageCount,
                pageText = text,
                pageStartByte = index.start(page),
                pageEndByte = index.start(page + 1),
                firstLineNumber = firstLine,
                revision = it.revision + 1,
                selection = selection,
                encoding = index.encoding,
                newlineStyle = newline,
                dirty = edited.isNotEmpty() || newline != sourceNewline,
                canUndo = synchronized(undoStack) { undoStack.isNotEmpty() },
                canRedo = synchronized(undoStack) { redoStack.isNotEmpty() },
            )
        }
    }

    private suspend fun applyEdit(changes: List<PageChange>) {
        synchronized(undoStack) {
            undoStack.addLast(changes)
            if (undoStack.size > MAX_UNDO) undoStack.removeFirst()
            redoStack.clear()
        }
        changes.forEach { setPage(it.pageIndex, it.after) }
        afterEdit()
    }

    private fun setPage(page: Long, text: String?) {
        if (text == null) edited.remove(page) else edited[page] = text
    }

    private suspend fun afterEdit() {
        _state.update {
            it.copy(
                dirty = edited.isNotEmpty() || newline != sourceNewline,
                newlineStyle = newline,
                canUndo = synchronized(undoStack) { undoStack.isNotEmpty() },
                canRedo = synchronized(undoStack) { redoStack.isNotEmpty() },
            )
        }
        writeRecovery()
    }

    private fun clearEdits() {
        edited.clear()
        synchronized(undoStack) {
            undoStack.clear()
            redoStack.clear()
        }
    }

    /**
     * Keeps the edited pages in the recovery copy, or removes it when there are none. An older
     * copy that is still offered for restore is left alone.
     */
    private suspend fun writeRecovery() = recoveryLock.withLock {
        val index = index ?: return@withLock
        if (_state.value.recoveryAvailable) return@withLock
        val target = recoveryFile
        if (edited.isEmpty() && newline == sourceNewline) {
            target.delete()
            return@withLock
        }
        val copy = RecoveryCopy(
            path = file.absolutePath,
            sourceSize = index.size,
            sourceModified = index.modified,
            encoding = index.encoding.name,
            newline = newline.name,
            pages = HashMap(edited),
        )
        target.parentFile.mkdirs()
        val temp = File(target.path + ".tmp")
        temp.writeText(json.encodeToString(RecoveryCopy.serializer(), copy))
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun readRecovery(): RecoveryCopy? = recoveryFile.takeIf { it.isFile }?.let {
        runCatching { json.decodeFromString(RecoveryCopy.serializer(), it.readText()) }.getOrNull()
    }?.takeIf { it.path == file.absolutePath }

    private fun RecoveryCopy.sourceChanged(): Boolean = file.length() != sourceSize || file.lastModified() != sourceModified

    private fun readHistory(): List<EditorSearchHistoryEntry> = historyFile.takeIf { it.isFile }?.let {
        runCatching { json.decodeFromString<List<EditorSearchHistoryEntry>>(it.readText()) }.getOrNull()
    } ?: emptyList()

    private fun writeHistory(entries: List<EditorSearchHistoryEntry>) {
        historyFile.parentFile.mkdirs()
        historyFile.writeText(json.encodeToString(entries))
        _state.update { it.copy(searchHistory = entries) }
    }

    private fun addHistory(entry: EditorSearchHistoryEntry) {
        writeHistory((listOf(entry) + readHistory().filter { it != entry }).take(MAX_HISTORY))
    }

    private fun searchPattern(request: EditorSearchRequest): Regex {
        val options = if (request.matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE)
        return try {
            Regex(if (request.regex) request.query else Regex.escape(request.query), options)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException(AppStrings.ui_editor_invalid_regex_arg0.format(e.message ?: ""))
        }
    }

    /** Match ranges in [text] within the request's selection; plain text matches may overlap. */
    private fun matches(text: String, pattern: Regex, request: EditorSearchRequest): List<IntRange> {
        val from = request.selection?.first?.coerceIn(0, text.length) ?: 0
        val until = request.selection?.let { it.last + 1 }?.coerceIn(from, text.length) ?: text.length
        val ranges = mutableListOf<IntRange>()
        var position = from
        while (position <= until) {
            val match = pattern.find(text, position) ?: break
            if (match.range.last + 1 > until) break
            if (match.value.isEmpty()) {
                position = match.range.first + 1
                continue
            }
            ranges += match.range
            position = if (request.regex) match.range.last + 1 else match.range.first + 1
        }
        return ranges
    }

    /** [replacement] with `$1`..`$9` taken from the groups of [match]. */
    private fun expandReplacement(replacement: String, match: MatchResult): String =
        Regex("""\$(\d)""").replace(replacement) { ref -> match.groupValues.getOrNull(ref.groupValues[1].toInt()) ?: "" }

    private data class PageChange(val pageIndex: Long, val before: String?, val after: String?)

    @Serializable
    private data class RecoveryCopy(
        val path: String,
        val sourceSize: Long,
        val sourceModified: Long,
        val encoding: String,
        val newline: String,
        val pages: Map<Long, String>,
    )

    /**
     * Where the pages of one version of the file lie. Page `i` starts after the first line break
     * in the byte window `[dataStart + i * pageSize, + pageSize)`, or at that window's start
     * (moved to a character boundary) when the window has none.
     */
    private class SourceIndex(
        val file: File,
        val size: Long,
        val modified: Long,
        val dataStart: Long,
        private val pageSize: Int,
        val encoding: EditorTextEncoding,
        private val newlineBytes: ByteArray,
    ) {
        val pageCount: Long = maxOf(1L, (size - dataStart + pageSize - 1) / pageSize)
        private val starts = ConcurrentHashMap<Long, Long>()
        private val lineCounts = ConcurrentHashMap<Long, Long>()

        fun start(page: Long): Long = when {
            page <= 0 -> dataStart
            page >= pageCount -> size
            else -> starts.getOrPut(page) { findStart(page) }
        }

        fun lineCount(page: Long): Long = lineCounts.getOrPut(page) {
            val bytes = RandomAccessFile(file, "r").use { it.readRange(start(page), start(page + 1)) }
            var count = 0L
            var i = 0
            while (i + newlineBytes.size <= bytes.size) {
                if (bytes.matchesAt(i, newlineBytes)) count++
                i += encoding.unitSize
            }
            count
        }

        private fun findStart(page: Long): Long {
            val nominal = dataStart + page * pageSize
            val windowEnd = minOf(nominal + pageSize, size)
            val window = RandomAccessFile(file, "r").use { it.readRange(nominal, windowEnd) }
            var i = 0
            while (i + newlineBytes.size < window.size) {
                if (window.matchesAt(i, newlineBytes)) return nominal + i + newlineBytes.size
                i += encoding.unitSize
            }
            // No line break: step over UTF-8 continuation bytes so no character is cut.
            var aligned = 0
            if (encoding.charsetName == "UTF-8") {
                while (aligned < window.size - 1 && window[aligned].toInt() and 0xC0 == 0x80) aligned++
            }
            return nominal + aligned
        }
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 64 * 1024
        const val MAX_SEARCH_RESULTS = 10_000
        private const val MAX_HISTORY = 20
        private const val MAX_UNDO = 500
        private const val DETECT_BYTES = 64 * 1024
        private const val PREVIEW_LENGTH = 200
        private const val RECOVERY_DELAY_MS = 300L

        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun RandomAccessFile.readRange(from: Long, until: Long): ByteArray {
            val bytes = ByteArray((until - from).coerceAtLeast(0).toInt())
            seek(from)
            readFully(bytes)
            return bytes
        }

        private fun ByteArray.matchesAt(position: Int, pattern: ByteArray): Boolean {
            for (j in pattern.indices) if (this[position + j] != pattern[j]) return false
            return true
        }
    }
}
