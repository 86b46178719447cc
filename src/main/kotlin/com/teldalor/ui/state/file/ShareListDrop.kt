package com.teldalor.ui.state.file

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.toFileSimpleInfo
import java.awt.datatransfer.DataFlavor
import java.io.File

/**
 * Receivers of files dropped onto the share list. The share screen registers one while it is
 * shown; a drop reaches every registered receiver.
 */
object ShareListDropRegistry {
    private val receivers = mutableListOf<(List<FileSimpleInfo>) -> Unit>()

    fun register(receiver: (List<FileSimpleInfo>) -> Unit) {
        synchronized(receivers) { receivers.add(receiver) }
    }

    fun unregister(receiver: (List<FileSimpleInfo>) -> Unit) {
        synchronized(receivers) { receivers.remove(receiver) }
    }

    /** Hands [files] to the registered receivers; false when nothing was dropped or nobody listens. */
    fun deliver(files: List<FileSimpleInfo>): Boolean {
        val current = synchronized(receivers) { receivers.toList() }
        if (files.isEmpty() || current.isEmpty()) return false
        current.forEach { it(files) }
        return true
    }
}

/**
 * Accepts files dragged from the system's file manager and hands them to [ShareListDropRegistry].
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun Modifier.shareListDropTarget(): Modifier {
    val target = remember {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                val transferable = event.awtTransferable
                if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
                val files = (transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)
                    .orEmpty().filterIsInstance<File>().map { it.toFileSimpleInfo() }
                return ShareListDropRegistry.deliver(files)
            }
        }
    }
    return dragAndDropTarget(shouldStartDragAndDrop = { true }, target = target)
}

/**
 * Temporary copies made for dropped content that is not a file of its own (they live in
 * [directory]). Copies no longer on the share list are deleted.
 */
object ShareListDropResourceRegistry {
    val directory: File get() = File(System.getProperty("java.io.tmpdir"), "teldalor-share-drops")

    fun retainReferencedPaths(paths: List<String>) {
        val referenced = paths.map { File(it).absolutePath }.toSet()
        directory.listFiles().orEmpty()
            .filter { it.absolutePath !in referenced }
            .forEach { it.deleteRecursively() }
    }
}
