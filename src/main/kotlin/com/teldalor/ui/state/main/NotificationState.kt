package com.teldalor.ui.state.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.teldalor.utils.PathUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

@Serializable
data class NotificationDisplayOptions(
    val usesMarkdown: Boolean = false,
)

/**
 * One entry of the notification list. [metadata] carries machine-readable markers such as
 * `request_id`, `request_kind`, `device_id` and `device_name`.
 */
@Serializable
data class Notification(
    val id: Long,
    val title: String,
    val text: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val metadata: Map<String, String> = emptyMap(),
    val displayOptions: NotificationDisplayOptions = NotificationDisplayOptions(),
)

/**
 * The local notifications, newest first, kept in `notifications.json` in the data folder so they
 * survive a restart. [revision] is Compose state bumped on every change.
 */
class NotificationState {
    private val file = File(PathUtils.getDataPath(), "notifications.json")
    private val json = Json { ignoreUnknownKeys = true }
    private var items: List<Notification> = load()

    var revision by mutableIntStateOf(0)
        private set

    val notifications: List<Notification> get() = items

    /**
     * Adds [notification], or replaces the one with the same id.
     */
    @Synchronized
    fun upsert(notification: Notification) {
        update { list -> listOf(notification) + list.filter { it.id != notification.id } }
    }

    @Synchronized
    private fun update(change: (List<Notification>) -> List<Notification>) {
        items = change(items).sortedByDescending { it.timestamp }
        runCatching { file.writeText(json.encodeToString(ListSerializer(Notification.serializer()), items)) }
        revision++
    }

    private fun load(): List<Notification> = runCatching {
        json.decodeFromString(ListSerializer(Notification.serializer()), file.readText())
    }.getOrDefault(emptyList())
}
