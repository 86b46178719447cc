/*
 * Puts a handler on the root java.util.logging logger that upserts each SEVERE-or-higher record
 * into the given NotificationState as a notification marked with error_log metadata. Calling
 * attach again swaps in a handler bound to the new state, while the shared counter keeps ids
 * rising across both.
 */
package com.teldalor.notification

import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Turns errors that the app logs (java.util.logging at SEVERE) into notifications: the message's
 * first line is the title, the rest of it and the error's stack trace the text.
 */
object ErrorLogReporter {
    private var handler: Handler? = null
    /**
     * Ids follow the clock but never repeat: two records at now = 5000 get 5000 and 5001, and a
     * later one at 5001 gets 5002.
     */
    private val lastId = AtomicLong()

    @Synchronized
    fun attach(notificationState: NotificationState) {
        val root = Logger.getLogger("")
        // Removing the earlier handler first means repeated attach calls leave one handler, not
        // duplicates.
        handler?.let(root::removeHandler)
        handler = object : Handler() {
            override fun publish(record: LogRecord) {
                if (record.level.intValue() < Level.SEVERE.intValue()) return
                val lines = record.message.orEmpty().lines()
                // A message whose first line is blank takes the logger name as title, or else the
                // level name.
                val title = lines.first().ifBlank { record.loggerName ?: record.level.name }
                val text = buildString {
                    append(lines.drop(1).joinToString("\n"))
                    record.thrown?.let { thrown ->
                        val writer = StringWriter()
                        thrown.printStackTrace(PrintWriter(writer))
                        if (isNotEmpty()) append('\n')
                        append(writer)
                    }
                }
                val now = System.currentTimeMillis()
                notificationState.upsert(
                    Notification(
                        id = lastId.updateAndGet { maxOf(it + 1, now) },
                        title = title,
                        text = text.ifEmpty { record.loggerName.orEmpty() },
                        timestamp = now,
                        metadata = mapOf("error_log" to "true"),
                    )
                )
            }

            override fun flush() {}
            override fun close() {}
        }.also(root::addHandler)
    }
}
