/*
 * Makes result items usable with Kotlin's Grouping operations, such as eachCount or fold, with
 * each item keyed by its message text.
 */
package com.teldalor.ui.screen.task

import kotlin.collections.Grouping

// Groups result items by their message text
private class TaskResultGrouping(
    private val source: Iterable<TaskResultListItem>
) : Grouping<TaskResultListItem, String> {
    override fun sourceIterator(): Iterator<TaskResultListItem> {
        return source.iterator()
    }

    override fun keyOf(element: TaskResultListItem): String {
        return element.message
    }
}
