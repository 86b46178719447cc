/*
 * Adapts a per-task content-type lambda to index-based lookup over a fixed task list.
 */
package com.teldalor.ui.screen.task

import com.teldalor.ui.state.main.Task

class ItemContentTypeAt(
        private val contentType: (Task) -> Any?,
        private val items: List<Task>,
) {
        operator fun invoke(index: Int): Any? = contentType(items[index])
}
