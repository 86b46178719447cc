/*
 * Turns a per-notification key function into one that is looked up by list index.
 */
package com.teldalor.ui.screen.main

private class TimelineItemKey(
    private val key: (TimelineNotification) -> Any?,
    private val items: List<TimelineNotification>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key.invoke(item)
    }
}
