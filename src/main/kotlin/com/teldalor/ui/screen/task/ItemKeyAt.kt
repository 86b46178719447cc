/*
 * Maps a list index to the key lambda's result for that task.
 */
package com.teldalor.ui.screen.task

import com.teldalor.ui.state.main.Task

class ItemKeyAt(
        private val key: (Task) -> Any,
        private val items: List<Task>,
) {
        operator fun invoke(index: Int): Any = key(items[index])
}
