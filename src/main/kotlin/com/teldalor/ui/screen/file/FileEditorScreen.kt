/*
 * Shows a file either in an image preview or in a paged text editor, chosen by the entry's
 * extension. The route builds its FileEditorDocument lazily and closes it only if it was ever
 * built. FileEditorContent collects the document's state flow and draws one snapshot of it per
 * composition. Text edits go straight to the document, while saves, undo, page turns, jumps and
 * encoding changes run as coroutines whose failures land in one shared error message shown as a
 * banner. Local Compose state holds the menu, the dialogs and the text field's value, which is
 * rebuilt whenever the document's revision changes.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.russhwolf.settings.Settings
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.editor.FileEditorDocument
import com.teldalor.ui.components.image.ImagePreviewController
import com.teldalor.ui.components.image.ImagePreviewHost
import com.teldalor.ui.components.loading.LoadingBase
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings
import java.io.File

/** Extensions the image preview opens in place of the text editor. */
private val imagePreviewTypes = setOf(".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp", ".ico", ".wbmp")

/**
 * The text editor for [item] (an image opens in the image preview instead). Without [writable]
 * the text can be read, searched and paged but not changed or saved.
 */
class FileEditorScreen(
    private val item: FileSimpleInfo,
    private val writable: Boolean,
) : AppScreenRoute {
    // The key is built from protocol, protocol id and path only, so the same file opened writable
    // and read-only yields the same key.
    override val routeKey: String = "FileEditorScreen:${item.protocol}:${item.protocolId}:${item.path}"

    // Lazy, so an image entry never opens a text document.
    private val document = lazy { FileEditorDocument(File(item.path), writable) }

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.current
        val onBack: () -> Unit = { navigator?.pop() }
        // An exact string match against the dotted extensions above, so mineType is compared in
        // forms such as ".png".
        if (item.mineType in imagePreviewTypes) {
            // remember keeps one controller across recompositions, so show() runs once with the
            // file's URI and name.
            val controller = remember { ImagePreviewController().apply { show(File(item.path).toURI().toString(), item.name) } }
            // Keyed on the request, so the effect runs again when the preview changes it; once the
            // request is null, this route is popped and closing the preview also leaves the
            // screen.
            LaunchedEffect(controller.request) { if (controller.request == null) onBack() }
            ImagePreviewHost(controller)
        } else {
            // Reading document.value here is what first creates the document.
            FileEditorContent(document.value, onBack)
        }
    }

    override fun close() {
        // Checking isInitialized() keeps an image route from creating a document just to close it.
        if (document.isInitialized()) document.value.close()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FileEditorContent(document: FileEditorDocument, onBack: () -> Unit) {
    // collectAsState recomposes on each emission; state is the snapshot for this pass, while
    // documentState goes to helpers that need the latest value later.
    val documentState = document.state.collectAsState()
    val state = documentState.value
    val settings = koinInject<Settings>()
    // The toggles read and write through Settings getBoolean and putBoolean, so they outlive this
    // screen; remember builds the holder once.
    val presentation = remember { FileEditorPresentationState(settings::getBoolean, settings::putBoolean) }
    // One slot shared by every operation here; a newer failure replaces the older message.
    val localError = remember { mutableStateOf<String?>(null) }
    // Passed to requestBackAction and cleared by both buttons of the unsaved-changes dialog below.
    val showDiscardDialog = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var showMenu by remember { mutableStateOf(false) }
    var showGoTo by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    // Keyed on state.revision: while it stays the same, typed text and cursor live only in this
    // field; when it changes, the field is rebuilt from pageText and the document's selection, so
    // a selection 4..9 becomes TextRange(4, 9) and no selection becomes a caret at 0.
    var field by remember(state.revision) {
        mutableStateOf(TextFieldValue(state.pageText, state.selection?.let { TextRange(it.start, it.end) } ?: TextRange.Zero))
    }
    val back = requestBackAction(onBack, documentState, showDiscardDialog)
    // The save lambda clears the old error first; the success text uses fileName from the state
    // captured when this lambda was built, and a failure without a message falls back to the
    // generic save-failed text.
    val save: () -> Unit = {
        scope.launch {
            localError.value = null
            document.save()
                .onSuccess { snackbarHostState.showLatestSnackbar(AppStrings.ui_saved_arg0.format(state.fileName)) }
                .onFailure { localError.value = it.message ?: AppStrings.ui_save_failed }
        }
    }
    // Takes a zero-based page index; callers pass pageIndex plus or minus one.
    val turnTo: (Long) -> Unit = { page ->
        scope.launch { document.goToPage(page).reportFailure(localError) }
    }

    // Loads the page once per document instance when the content enters composition.
    LaunchedEffect(document) { refreshPage(document, localError, documentState) }
    // The window's back (Esc) asks first too while there are unsaved changes.
    if (LocalNavigationEventDispatcherOwner.current != null) {
        // Enabled only while the document is dirty, so with no unsaved changes back is left to the
        // default handling.
        NavigationBackHandler(
            state = rememberNavigationEventState(NavigationEventInfo.None),
            isBackEnabled = state.dirty,
            onBackCompleted = back,
        )
    }

    // A preview handler sees keys before the focused text field, so these Ctrl shortcuts are
    // consumed here and never reach the field.
    BoxWithConstraints(
        Modifier.fillMaxSize().onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed) return@onPreviewKeyEvent false
            // Each handled key is turned into true by .let, consuming it; any other key returns
            // false and passes on to the children.
            when (event.key) {
                Key.S -> save().let { true }
                // Ctrl+Z and Ctrl+Y go to the document's undo history, not the text field's.
                Key.Z -> scope.launch { undoDocument(document, localError) }.let { true }
                Key.Y -> scope.launch { redoDocument(document, localError) }.let { true }
                Key.F -> presentation.toggleSearch().let { true }
                else -> false
            }
        },
    ) {
        // At 840dp or wider the search sits in a 360dp side pane; below, for example at 600dp, it
        // opens as a dialog.
        val presentationMode = if (maxWidth >= 840.dp) EditorSearchPresentation.SupportingPane else EditorSearchPresentation.Dialog
        com.teldalor.ui.components.scaffold.AppScaffold(
            topBar = {
                TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, AppStrings.ui_back) }
                    },
                    title = {
                        Column {
                            Text(state.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // With page index 0 of 3 on a read-only, clean file, this shows the
                            // page text, encoding label, newline label and the read-only note
                            // joined by " · "; takeIf yields null for inactive notes and
                            // listOfNotNull drops them.
                            Text(
                                listOfNotNull(
                                    AppStrings.ui_editor_page_arg0_of_arg1.format((state.pageIndex + 1).toString(), state.pageCount.toString()),
                                    state.encoding.label,
                                    state.newlineStyle.label,
                                    AppStrings.ui_read_only.takeIf { !state.writable },
                                    AppStrings.ui_editor_unsaved.takeIf { state.dirty },
                                ).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    },
                    actions = {
                        IconButton(onClick = { scope.launch { undoDocument(document, localError) } }, enabled = state.canUndo) {
                            // Enabled follows the document's canUndo and canRedo.
                            Icon(Icons.AutoMirrored.Filled.Undo, AppStrings.ui_undo)
                        }
                        IconButton(onClick = { scope.launch { redoDocument(document, localError) } }, enabled = state.canRedo) {
                            Icon(Icons.AutoMirrored.Filled.Redo, AppStrings.ui_editor_redo)
                        }
                        if (state.writable) {
                            // Shown only for writable documents and enabled only when there are
                            // unsaved changes.
                            IconButton(onClick = save, enabled = state.dirty) { Icon(Icons.Default.Save, AppStrings.ui_save) }
                        }
                        IconButton(onClick = FileEditorTopAppBarToggleSearch(presentation)) { Icon(Icons.Default.Search, AppStrings.ui_search) }
                        Box {
                            IconButton(onClick = { showMenu = true }) { Icon(Icons.Default.MoreVert, AppStrings.ui_more_actions) }
                            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                                // Wraps an action so the menu is hidden before the action runs;
                                // every item below goes through it.
                                val close: (() -> Unit) -> () -> Unit = { action -> { showMenu = false; action() } }
                                EditorMenuItem(AppStrings.ui_editor_go_to, close { showGoTo = true })
                                // The current toggle value is passed as checked, which draws the
                                // check mark.
                                EditorMenuItem(AppStrings.ui_editor_line_numbers, close(FileEditorTopAppBarToggleShowLineNumbers(presentation)), presentation.showLineNumbers)
                                EditorMenuItem(AppStrings.ui_editor_automatic_wrap, close(FileEditorTopAppBarToggleAutomaticWrap(presentation)), presentation.automaticWrap)
                                EditorMenuItem(
                                    AppStrings.ui_editor_invisible_characters,
                                    close { presentation.showInvisibleCharacters = !presentation.showInvisibleCharacters },
                                    presentation.showInvisibleCharacters,
                                )
                                EditorMenuItem(AppStrings.ui_editor_encoding, close { presentation.showEncodingDialog = true })
                                // Offered only when the document is writable.
                                if (state.writable) EditorMenuItem(AppStrings.ui_editor_newline_style, close { presentation.showNewlineDialog = true })
                                // Runs the same page refresh as the first composition does.
                                EditorMenuItem(AppStrings.ui_refresh, close { scope.launch { refreshPage(document, localError, documentState) } })
                                EditorMenuItem(AppStrings.ui_editor_reload, close { scope.launch { reloadDocument(document, localError) } })
                                EditorMenuItem(AppStrings.ui_file_information, close { showInfo = true })
                            }
                        }
                    },
                )
            },
            bottomBar = {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled on the first page, index 0.
                    IconButton(onClick = { turnTo(state.pageIndex - 1) }, enabled = state.pageIndex > 0) {
                        Icon(Icons.Default.ChevronLeft, AppStrings.ui_editor_previous_page)
                    }
                    TextButton(onClick = { showGoTo = true }) {
                        Text(AppStrings.ui_editor_page_arg0_of_arg1.format((state.pageIndex + 1).toString(), state.pageCount.toString()))
                    }
                    // Needs pageIndex + 1 < pageCount: with 3 pages it is enabled on indices 0 and
                    // 1 and disabled on 2.
                    IconButton(onClick = { turnTo(state.pageIndex + 1) }, enabled = state.pageIndex + 1 < state.pageCount) {
                        Icon(Icons.Default.ChevronRight, AppStrings.ui_editor_next_page)
                    }
                    // The current page's start and end byte offsets against the whole file size.
                    Text(
                        "${AppStrings.ui_byte_offset} ${state.pageStartByte}–${state.pageEndByte} / ${state.fileSize}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                // Close only clears the message; any later failure sets it again.
                localError.value?.let { message ->
                    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                            TextButton(onClick = { localError.value = null }) { Text(AppStrings.ui_close) }
                        }
                    }
                }
                // Discard is always offered, Restore only when the document is writable.
                if (state.recoveryAvailable) {
                    Surface(color = MaterialTheme.colorScheme.tertiaryContainer, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                if (state.recoverySourceChanged) AppStrings.ui_editor_recovery_found_source_changed else AppStrings.ui_editor_recovery_found,
                                Modifier.weight(1f),
                            )
                            TextButton(onClick = { scope.launch { discardRecovery(document, localError) } }) { Text(AppStrings.ui_editor_discard) }
                            if (state.writable) {
                                TextButton(onClick = { scope.launch { restoreRecovery(document, documentState, localError) } }) {
                                    Text(AppStrings.ui_editor_restore)
                                }
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxSize()) {
                    // Outside loading, each edit first updates the local field and then hands only
                    // its text to updatePageText; the selection stays in the field.
                    if (state.loading) {
                        // While loading, the spinner shows only without an error, so a failed load
                        // leaves just the banner.
                        Box(Modifier.weight(1f).fillMaxHeight()) { if (localError.value == null) LoadingBase() }
                    } else EditorTextArea(
                        state = state,
                        field = field,
                        onFieldChange = {
                            field = it
                            document.updatePageText(it.text)
                        },
                        presentation = presentation,
                        onTurnPage = { turnTo(state.pageIndex + if (it == EditorPageTurnDirection.Next) 1 else -1) },
                        modifier = Modifier.weight(1f),
                    )
                    // For one width only this pane or the dialog further down can show; both get
                    // the field's current selection.
                    if (presentation.searchExpanded && presentationMode == EditorSearchPresentation.SupportingPane) {
                        VerticalDivider()
                        EditorSearchContent(document, documentState, field.selection, localError, snackbarHostState, Modifier.width(360.dp))
                    }
                }
            }
        }
        if (presentation.searchExpanded && presentationMode == EditorSearchPresentation.Dialog) {
            // Dismissing clears the expanded search through dismissSearch.
            EditorSearchDialog(document, documentState, field.selection, localError, snackbarHostState, onDismiss = presentation::dismissSearch)
        }
    }

    // A page is typed one-based and converted, so "5" opens index 4; lines and byte offsets pass
    // through as numbers and a percentage is passed on unconverted.
    if (showGoTo) {
        EditorGoToDialog(
            onDismiss = { showGoTo = false },
            onGo = { target, value ->
                showGoTo = false
                scope.launch {
                    when (target) {
                        EditorJumpTarget.Page -> goToPage(document, value.toLong() - 1, localError, snackbarHostState)
                        EditorJumpTarget.Line -> goToLine(document, value.toLong(), localError, snackbarHostState)
                        EditorJumpTarget.ByteOffset -> goToByteOffset(document, value.toLong(), localError, snackbarHostState)
                        EditorJumpTarget.Percentage -> goToPercentage(document, value, localError, snackbarHostState)
                    }
                }
            },
        )
    }
    // Choosing closes the dialog first, then applies the encoding in a coroutine.
    if (presentation.showEncodingDialog) {
        EditorChoiceDialog(
            title = AppStrings.ui_editor_encoding,
            choices = com.teldalor.editor.EditorTextEncoding.entries,
            selected = state.encoding,
            label = { it.label },
            onDismiss = { presentation.showEncodingDialog = false },
            onSelect = {
                presentation.showEncodingDialog = false
                scope.launch { setEncoding(document, it, localError) }
            },
        )
    }
    // Choosing closes the dialog, then sets the newline style; a failure goes to the shared error
    // message.
    if (presentation.showNewlineDialog) {
        EditorChoiceDialog(
            title = AppStrings.ui_editor_newline_style,
            choices = com.teldalor.editor.EditorNewlineStyle.entries,
            selected = state.newlineStyle,
            label = { it.label },
            onDismiss = { presentation.showNewlineDialog = false },
            onSelect = {
                presentation.showNewlineDialog = false
                scope.launch { document.setNewlineStyle(it).reportFailure(localError) }
            },
        )
    }
    // The info dialog reads the same state snapshot as the rest of this pass.
    if (showInfo) EditorFileInfoDialog(state, onDismiss = { showInfo = false })
    // Confirming hides the dialog, then waits for discardRecovery to finish before onBack pops the
    // screen.
    if (showDiscardDialog.value) {
        com.teldalor.ui.components.dialog.EditorConfirmationDialog(
            onDismiss = { showDiscardDialog.value = false },
            title = AppStrings.ui_editor_unsaved_title,
            content = AppStrings.ui_editor_unsaved_message,
            confirmText = AppStrings.ui_editor_discard,
            dismissText = AppStrings.ui_cancel,
            onConfirm = {
                showDiscardDialog.value = false
                scope.launch {
                    discardRecovery(document, localError)
                    onBack()
                }
            },
            destructiveConfirm = true,
        )
    }
}

/** A row of the editor's menu; a [checked] toggle shows a check mark. */
@Composable
private fun EditorMenuItem(text: String, onClick: () -> Unit, checked: Boolean? = null) {
    // Only checked == true draws the check mark; false and null, a plain action, show no icon.
    DropdownMenuItem(
        text = { Text(text) },
        onClick = onClick,
        trailingIcon = if (checked == true) ({ Icon(Icons.Default.Check, null) }) else null,
    )
}
