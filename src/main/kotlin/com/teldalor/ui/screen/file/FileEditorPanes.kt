/*
 * Lays out the editor's text area, search pane and dialogs. EditorTextArea shows the page with a
 * line-number gutter. Nested scroll and wheel events feed a gesture tracker whose result drives
 * the indicator, and a release past the threshold calls onTurnPage. After each document revision,
 * a pending landing, the selection or a page change decides where to scroll. EditorSearchContent
 * builds a search request from its own fields and the document state and launches search, replace
 * and history calls on the document, inline or inside EditorSearchDialog. The other dialogs report
 * the user's choice through their callbacks.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.teldalor.editor.EditorReplaceRequest
import com.teldalor.editor.EditorSearchRequest
import com.teldalor.editor.EditorSearchResult
import com.teldalor.editor.FileEditorDocument
import com.teldalor.editor.FileEditorDocumentState
import com.teldalor.extensions.formatFileSize
import com.teldalor.ui.components.dialog.EditorDialog
import com.teldalor.ui.components.dialog.EditorDialogAction
import com.teldalor.ui.components.dialog.EditorDialogPropertyRow
import com.teldalor.ui.components.dialog.EditorDialogSection
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import strings.AppStrings
import kotlin.math.floor

/**
 * The page's text with its line numbers. Scrolling or pulling past either end of the page (wheel
 * or drag) turns to the next or previous page once the pull passes a threshold.
 */
@Composable
internal fun EditorTextArea(
    state: FileEditorDocumentState,
    field: TextFieldValue,
    onFieldChange: (TextFieldValue) -> Unit,
    presentation: FileEditorPresentationState,
    onTurnPage: (EditorPageTurnDirection) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val vScroll = rememberScrollState()
    val hScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // The pull threshold is 96 dp in pixels, for example 192 px at a density of 2; the tracker is
    // created once and keeps the pull across recompositions.
    val tracker = remember { EditorPageTurnGestureTracker(with(density) { 96.dp.toPx() }) }
    var indicator by remember { mutableStateOf(EditorPageTurnIndicatorState()) }
    // The page the text should land on once the document has loaded it; turn sets it, and it is
    // cleared once that page is shown.
    var landing by remember { mutableStateOf<EditorPendingPageLanding?>(null) }
    // Starts at -1, which is no page index, so the first revision counts as a page change.
    var shownPage by remember { mutableStateOf(-1L) }
    // A delayed indicator reset after wheel input; the next wheel event cancels it.
    var resetJob by remember { mutableStateOf<Job?>(null) }
    // One wheel step scrolls 48 dp.
    val stepPx = with(density) { 48.dp.toPx() }

    // Next needs a later page: index 2 with a count of 3 gives 3 < 3, which is false. Previous
    // needs an index above 0.
    fun canTurn(direction: EditorPageTurnDirection) =
        if (direction == EditorPageTurnDirection.Next) state.pageIndex + 1 < state.pageCount else state.pageIndex > 0

    // Turns the page for a released pull, or resets the indicator when there is no direction or no
    // page that way; a page already loading keeps its Loading indicator.
    fun turn(direction: EditorPageTurnDirection?) {
        if (direction == null || !canTurn(direction)) {
            if (indicator.phase != EditorPageTurnPhase.Loading) indicator = tracker.reset()
            return
        }
        indicator = indicator.copy(phase = EditorPageTurnPhase.Loading)
        // Going forward lands at the top of the next page and going back lands at the bottom of
        // the previous one, so reading continues across the boundary.
        landing = EditorPendingPageLanding(
            pageIndex = state.pageIndex + if (direction == EditorPageTurnDirection.Next) 1 else -1,
            atEnd = direction == EditorPageTurnDirection.Previous,
        )
        onTurnPage(direction)
    }

    // Feeds leftover scroll to the tracker only at an edge. A positive delta while the text cannot
    // scroll back is a pull toward the previous page, and a negative one while it cannot scroll
    // forward is a pull toward the next. Returns false, leaving the delta unconsumed, when the
    // text is not at that edge or no page lies that way.
    fun pullAtEdge(nestedY: Float): Boolean {
        val direction = when {
            nestedY > 0f && !vScroll.canScrollBackward -> EditorPageTurnDirection.Previous
            nestedY < 0f && !vScroll.canScrollForward -> EditorPageTurnDirection.Next
            else -> return false
        }
        if (!canTurn(direction)) return false
        indicator = tracker.pull(direction, nestedY)
        return true
    }

    // The callbacks reach canTurn through the captured state, so the handler is rebuilt whenever
    // the page index or count changes; if they start reading other state fields, those fields need
    // to join the keys.
    val handler = remember(state.pageIndex, state.pageCount) {
        EditorPageTurnScrollHandler(
            nestedScrollConnection = object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // Before the text scrolls, motion against an active pull goes to the tracker
                    // first, so reversing shrinks the pull instead of scrolling the text; the
                    // indicator updates only when some motion was taken.
                    val update = tracker.consumeReverse(available.y)
                    if (update.consumedScrollY != 0f) indicator = update.indicatorState
                    return Offset(0f, update.consumedScrollY)
                }

                // Only the scroll the text could not use is offered as a pull, and all of it is
                // consumed when taken.
                override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                    if (available.y != 0f && pullAtEdge(available.y)) Offset(0f, available.y) else Offset.Zero

                override suspend fun onPreFling(available: Velocity): Velocity {
                    // Lifting the drag hands turn whatever direction the release yields, and a
                    // null resets the indicator; the fling itself is left unconsumed.
                    turn(tracker.release())
                    return Velocity.Zero
                }
            },
            // The wheel reports downward as positive; nested scrolling the other way round.
            onWheelEvent = { delta, _, _ ->
                resetJob?.cancel()
                if (pullAtEdge(-delta)) {
                    true
                } else {
                    // Away from an edge, wheel motion against an active pull shrinks it, and the
                    // result reports whether the tracker took any of it.
                    val update = tracker.consumeReverse(-delta)
                    indicator = update.indicatorState
                    update.consumedScrollY != 0f
                }
            },
            onWheelEventFinished = {
                if (indicator.phase == EditorPageTurnPhase.Ready) {
                    // A wheel pull that reached Ready turns the page when the wheel stops.
                    turn(tracker.release())
                } else if (indicator.direction != null && indicator.phase != EditorPageTurnPhase.Loading) {
                    // A partial wheel pull is dropped after 700 ms without further wheel events; a
                    // new wheel event cancels this job and keeps the pull.
                    resetJob = scope.launch {
                        delay(700)
                        indicator = tracker.reset()
                    }
                }
            },
        )
    }

    // After the document puts new text on the page: land where a page turn or jump asked.
    LaunchedEffect(state.revision) {
        // Waits one frame so the new text is laid out and the scroll range covers it before any
        // scrolling.
        withFrameNanos { }
        val pending = landing
        val selection = state.selection
        when {
            // A landing applies only once the document shows the requested page; until then it
            // stays pending.
            pending != null && pending.pageIndex == state.pageIndex -> {
                vScroll.scrollTo(if (pending.atEnd) vScroll.maxValue else 0)
                landing = null
            }
            // Otherwise a selection is brought into view. With invisible characters shown, each
            // newline before the selection start adds one displayed character, so a start of 10
            // with two newlines before it becomes 12. Before the first layout nothing is scrolled.
            selection != null -> layout?.let { text ->
                val shownOffset = selection.start + if (presentation.showInvisibleCharacters) state.pageText.take(selection.start).count { it == '\n' } else 0
                // The offset is held within the laid-out text, and the scroll puts its line a
                // third of the viewport from the top: a line top of 900 px in a 600 px viewport
                // scrolls to 700, never below 0.
                val top = text.getLineTop(text.getLineForOffset(shownOffset.coerceAtMost(text.layoutInput.text.length)))
                vScroll.scrollTo((top - vScroll.viewportSize / 3).toInt().coerceAtLeast(0))
            }
            // With no landing or selection, a new page starts at the top and the same page keeps
            // its scroll position.
            shownPage != state.pageIndex -> vScroll.scrollTo(0)
        }
        // After every revision the shown page is recorded and the indicator is reset, which also
        // ends Loading.
        shownPage = state.pageIndex
        indicator = tracker.reset()
    }

    val textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
    val numberStyle = textStyle.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
    val selectionColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
    // Rebuilt only when invisible-character display, the document selection or the selection
    // colour changes.
    val transformation = remember(presentation.showInvisibleCharacters, state.selection, selectionColor) {
        EditorTextVisualTransformation(
            showInvisibleCharacters = presentation.showInvisibleCharacters,
            persistentSelection = state.selection?.let { TextRange(it.start, it.end) },
            selectionBackground = selectionColor,
        )
    }
    val measurer = rememberTextMeasurer()

    // Wheel handling restarts with each new handler. Shift-wheel horizontal scrolling runs only
    // without automatic wrap, and it restarts when that setting changes.
    BoxWithConstraints(
        modifier
            .fillMaxHeight()
            .nestedScroll(handler.nestedScrollConnection)
            .pointerInput(handler) { awaitPointerEventScope { editorPageTurnWheelScroll(handler, stepPx, vScroll) } }
            .pointerInput(presentation.automaticWrap) {
                if (!presentation.automaticWrap) awaitPointerEventScope { shiftWheelHorizontalScroll(hScroll, stepPx) }
            },
    ) {
        val viewportWidth = maxWidth
        Row(Modifier.fillMaxSize().verticalScroll(vScroll)) {
            if (presentation.showLineNumbers) {
                val lastNumber = state.firstLineNumber + field.text.count { it == '\n' }
                val gutter = with(density) { measurer.measure(lastNumber.toString(), numberStyle).size.width.toDp() } + 16.dp
                // The gutter matches the text's laid-out height, which is zero before the first
                // layout.
                Canvas(Modifier.width(gutter).height(with(density) { (layout?.size?.height ?: 0).toDp() })) {
                    val text = layout ?: return@Canvas
                    val shown = text.layoutInput.text.text
                    // Only numbers near the visible scroll range are drawn.
                    val visible = vScroll.value.toFloat()..(vScroll.value + vScroll.viewportSize).toFloat()
                    var number = state.firstLineNumber
                    var offset = 0
                    // Walks the shown text one newline at a time and draws each logical line's
                    // number at the top of its first visual line, so a wrapped line gets one
                    // number.
                    while (true) {
                        val top = text.getLineTop(text.getLineForOffset(offset))
                        if (top > visible.endInclusive) break
                        // Lines that start up to 40 px above the viewport still get a number, so a
                        // partly visible line keeps its number.
                        if (top + 40f >= visible.start) drawText(measurer, number.toString(), Offset(8f, top), numberStyle)
                        // Offsets come from the laid-out text, which includes any shown invisible
                        // characters, so they match the layout.
                        val next = shown.indexOf('\n', offset)
                        if (next < 0) break
                        offset = next + 1
                        // The empty line after a page's last break is the next page's first line.
                        if (offset == shown.length && state.pageIndex + 1 < state.pageCount) break
                        number++
                    }
                }
            }
            // Without wrap, the text scrolls sideways inside this box beside the gutter.
            Box(
                Modifier.weight(1f).then(if (presentation.automaticWrap) Modifier else Modifier.horizontalScroll(hScroll)),
            ) {
                // The field is read-only when the document is not writable, and each layout is
                // kept for the gutter and for bringing the selection into view. Without wrap, the
                // field is at least as wide as the viewport.
                BasicTextField(
                    value = field,
                    onValueChange = onFieldChange,
                    readOnly = !state.writable,
                    textStyle = textStyle,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    visualTransformation = transformation,
                    onTextLayout = { layout = it },
                    modifier = Modifier
                        .testTag("editorText")
                        .padding(horizontal = 8.dp)
                        .then(if (presentation.automaticWrap) Modifier.fillMaxWidth() else Modifier.widthIn(min = viewportWidth)),
                )
            }
        }
        // The horizontal scrollbar appears only without wrap, when sideways scrolling is on.
        VerticalScrollbar(rememberScrollbarAdapter(vScroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        if (!presentation.automaticWrap) {
            HorizontalScrollbar(rememberScrollbarAdapter(hScroll), Modifier.align(Alignment.BottomStart).fillMaxWidth())
        }
        // Drawn at the top for a pull toward the previous page and at the bottom otherwise; it
        // draws nothing while idle.
        FileEditorPageTurnIndicatorContent(
            state = indicator,
            modifier = Modifier.align(
                if (indicator.direction == EditorPageTurnDirection.Previous) Alignment.TopCenter else Alignment.BottomCenter,
            ).padding(12.dp),
        )
    }
}

/**
 * Search and replace: options, scope, results to go to, and the recent searches.
 */
@Composable
internal fun EditorSearchContent(
    document: FileEditorDocument,
    documentState: State<FileEditorDocumentState>,
    selection: TextRange,
    localError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
    onResultChosen: () -> Unit = {},
) {
    // Read once per recomposition, so the request and buttons follow the document's search state.
    val state = documentState.value
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var replacement by remember { mutableStateOf("") }
    var matchCase by remember { mutableStateOf(false) }
    var regex by remember { mutableStateOf(false) }
    var searchScope by remember { mutableStateOf(EditorSearchScope.WholeFile) }
    var current by remember { mutableStateOf<EditorSearchResult?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition. WholeFile searches without a page, while CurrentPage and
    // Selection both pass the current page. Selection also adds the selected range in order, so
    // TextRange(8, 3) becomes 3 until 8 and a collapsed selection becomes an empty range.
    val request = EditorSearchRequest(
        query = query,
        matchCase = matchCase,
        regex = regex,
        pageIndex = state.pageIndex.takeIf { searchScope != EditorSearchScope.WholeFile },
        selection = if (searchScope == EditorSearchScope.Selection) selection.min until selection.max else null,
    )

    Column(modifier.fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().testTag("searchQuery"), label = { Text(AppStrings.ui_search) }, singleLine = true)
        // The replacement field and the replace buttons appear only for writable documents.
        if (state.writable) {
            OutlinedTextField(
                replacement,
                { replacement = it },
                Modifier.fillMaxWidth().testTag("replaceText"),
                label = { Text(AppStrings.ui_editor_replace_with) },
                singleLine = true,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(matchCase, { matchCase = !matchCase }, { Text(AppStrings.ui_editor_match_case) })
            FilterChip(regex, { regex = !regex }, { Text(AppStrings.ui_search_mode_regex) })
            EditorSearchScope.entries.forEach { option ->
                FilterChip(searchScope == option, { searchScope = option }, {
                    Text(
                        when (option) {
                            EditorSearchScope.CurrentPage -> AppStrings.ui_editor_scope_current_page
                            EditorSearchScope.Selection -> AppStrings.ui_editor_scope_selection
                            EditorSearchScope.WholeFile -> AppStrings.ui_editor_scope_whole_file
                        },
                    )
                })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // While a search runs, the search button is replaced by a cancel button.
            if (state.searching) {
                TextButton(onClick = { scope.launch { cancelSearch(document) } }) { Text(AppStrings.ui_cancel) }
            } else {
                // A new search forgets the chosen result, and the button needs a non-empty query.
                Button(onClick = {
                    current = null
                    scope.launch { startSearch(document, request, localError) }
                }, Modifier.testTag("searchButton"), enabled = query.isNotEmpty()) { Text(AppStrings.ui_search) }
            }
            if (state.writable) {
                // Replace acts on the chosen result, or on the first result when none is chosen;
                // it is disabled when there are no results or a search is running.
                val target = current ?: state.searchResults.firstOrNull()
                // The chosen result is forgotten before replacing, so the next replace falls back
                // to the first result.
                TextButton(onClick = {
                    current = null
                    if (target != null) scope.launch { replaceCurrent(document, EditorReplaceRequest(request, replacement), target, localError, snackbarHostState) }
                }, enabled = target != null && !state.searching) { Text(AppStrings.ui_replace) }
                TextButton(onClick = {
                    current = null
                    scope.launch { replaceAll(document, EditorReplaceRequest(request, replacement), localError, snackbarHostState) }
                }, enabled = query.isNotEmpty() && !state.searching) { Text(AppStrings.ui_editor_replace_all) }
            }
        }
        if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.searchResults.isNotEmpty()) {
            // The count gets a plus when the results were cut short, for example 500+.
            Text(
                AppStrings.ui_editor_results_arg0.format("${state.searchResults.size}${if (state.searchTruncated) "+" else ""}"),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(state.searchResults) { result ->
                Column(
                    Modifier.fillMaxWidth().clickable {
                        // Choosing a result marks it and launches the jump; onResultChosen runs at
                        // once, without waiting for the jump to finish.
                        current = result
                        scope.launch { goToSearchResult(document, result, localError) }
                        onResultChosen()
                    }.padding(vertical = 6.dp),
                ) {
                    // The chosen result, matched by equality, is shown in the primary colour.
                    Text(
                        "${AppStrings.ui_line_number} ${result.lineNumber}",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (result == current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(result.preview, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Recent searches are shown only while there are no results.
            if (state.searchResults.isEmpty() && state.searchHistory.isNotEmpty()) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(AppStrings.ui_editor_recent_searches, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                        TextButton(onClick = { confirmClear = true }) { Text(AppStrings.ui_clear_all) }
                    }
                }
                items(state.searchHistory) { entry ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // A recent search restores its query and flags, but it neither reruns
                            // the search nor changes the scope.
                            query = entry.query
                            matchCase = entry.matchCase
                            regex = entry.regex
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(entry.query, Modifier.weight(1f).padding(vertical = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        IconButton(onClick = { scope.launch { deleteSearchHistoryEntry(document, entry, localError) } }) {
                            Icon(Icons.Default.Close, AppStrings.ui_close)
                        }
                    }
                }
            }
        }
    }
    // Clearing the history asks first; confirming closes this dialog and then launches the clear.
    if (confirmClear) {
        EditorDialog(
            title = AppStrings.ui_clear_recent_searches,
            onDismissRequest = { confirmClear = false },
            scrollable = false,
            destructive = false,
            actions = {
                EditorDialogAction(AppStrings.ui_cancel, onClick = { confirmClear = false })
                EditorDialogAction(AppStrings.ui_clear_all, onClick = {
                    confirmClear = false
                    scope.launch { clearSearchHistory(document, localError, snackbarHostState) }
                })
            },
        ) {
            Text(AppStrings.ui_it_cannot_restored_after_clearing_but_it_will_not)
        }
    }
}

/** The search as a dialog, for windows too narrow for the side pane. */
@Composable
internal fun EditorSearchDialog(
    document: FileEditorDocument,
    documentState: State<FileEditorDocumentState>,
    selection: TextRange,
    localError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the surface take 92% of the width and 90% of the
    // height.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.9f), shape = MaterialTheme.shapes.large) {
            Column {
                Row(Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(AppStrings.ui_search, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, AppStrings.ui_close) }
                }
                // Choosing a result closes the dialog.
                EditorSearchContent(document, documentState, selection, localError, snackbarHostState, onResultChosen = onDismiss)
            }
        }
    }
}

/** Asks where to jump: a page or line number, a byte offset or a percentage. */
@Composable
internal fun EditorGoToDialog(onDismiss: () -> Unit, onGo: (EditorJumpTarget, Double) -> Unit) {
    var target by remember { mutableStateOf(EditorJumpTarget.Line) }
    var text by remember { mutableStateOf("") }
    val value = text.trim().toDoubleOrNull()
    // Page, line and byte offset need a whole number. For example, 12 is valid for each target,
    // 12.5 is valid only as a percentage, and text that is not a number is valid for none.
    val valid = value != null && (target == EditorJumpTarget.Percentage || value == floor(value))
    fun label(option: EditorJumpTarget) = when (option) {
        EditorJumpTarget.Page -> AppStrings.ui_editor_page
        EditorJumpTarget.Line -> AppStrings.ui_line_number
        EditorJumpTarget.ByteOffset -> AppStrings.ui_byte_offset
        EditorJumpTarget.Percentage -> AppStrings.ui_editor_percentage
    }
    EditorDialog(
        title = AppStrings.ui_editor_go_to,
        onDismissRequest = onDismiss,
        scrollable = false,
        actions = {
            EditorDialogAction(AppStrings.ui_cancel, onClick = onDismiss)
            EditorDialogAction(AppStrings.ui_editor_go, onClick = { onGo(target, value!!) }, enabled = valid)
        },
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Switching the target keeps the typed text and relabels the field.
            EditorJumpTarget.entries.forEach { option -> FilterChip(target == option, { target = option }, { Text(label(option)) }) }
        }
        OutlinedTextField(text, { text = it }, Modifier.testTag("goToValue"), label = { Text(label(target)) }, singleLine = true)
    }
}

/** One choice out of [choices], such as the encoding or the newline style. */
@Composable
internal fun <T> EditorChoiceDialog(
    title: String,
    choices: List<T>,
    selected: T,
    label: (T) -> String,
    onDismiss: () -> Unit,
    onSelect: (T) -> Unit,
) {
    EditorDialog(
        title = title,
        onDismissRequest = onDismiss,
        actions = { EditorDialogAction(AppStrings.ui_cancel, onClick = onDismiss) },
    ) {
        // A tap on the row or on its radio button passes the choice to onSelect; the dialog does
        // not close itself, so closing is up to the caller.
        choices.forEach { choice ->
            Row(Modifier.fillMaxWidth().clickable { onSelect(choice) }, verticalAlignment = Alignment.CenterVertically) {
                // The current value is marked by equality with selected.
                RadioButton(selected = choice == selected, onClick = { onSelect(choice) })
                Text(label(choice))
            }
        }
    }
}

/** Where the file is and where the current page lies in it. */
@Composable
internal fun EditorFileInfoDialog(state: FileEditorDocumentState, onDismiss: () -> Unit) {
    EditorDialog(
        title = AppStrings.ui_file_information,
        onDismissRequest = onDismiss,
        actions = { EditorDialogAction(AppStrings.ui_close, onClick = onDismiss) },
    ) {
        EditorDialogSection(title = AppStrings.ui_file) {
            EditorDialogPropertyRow(label = AppStrings.ui_path, value = state.path, mono = true)
            // The size is shown as a readable figure followed by the exact byte count with digit
            // grouping, for example 1234567 as 1,234,567 in an English locale.
            EditorDialogPropertyRow(label = AppStrings.ui_size, value = "${state.fileSize.formatFileSize()} (${"%,d".format(state.fileSize)})")
            EditorDialogPropertyRow(label = AppStrings.ui_editor_encoding, value = state.encoding.label)
            EditorDialogPropertyRow(label = AppStrings.ui_editor_newline_style, value = state.newlineStyle.label)
        }
        EditorDialogSection(title = AppStrings.ui_current_location) {
            // Shows the byte offset where the current page starts, followed by the number of its
            // first line.
            EditorDialogPropertyRow(label = AppStrings.ui_byte_offset, value = "%,d".format(state.pageStartByte))
            EditorDialogPropertyRow(label = AppStrings.ui_line_number, value = state.firstLineNumber.toString())
        }
    }
}
