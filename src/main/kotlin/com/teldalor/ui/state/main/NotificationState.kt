package com.teldalor.ui.state.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.teldalor.utils.PathUtils
import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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
) {
    /**
     * Whether this notification may appear in the banner over the screens; a notification whose
     * metadata sets `show_in_banner` to `false` stays in the list only.
     */
    fun shouldShowInBanner(): Boolean = metadata[METADATA_SHOW_IN_BANNER] != "false"

    companion object {
        const val METADATA_SHOW_IN_BANNER = "show_in_banner"
    }
}

/**
 * The local notifications, newest first, kept in `notifications.json` in the data folder so they
 * survive a restart. [revision] is Compose state bumped on every change.
 */
class NotificationState {
    private val file = File(PathUtils.getDataPath(), "notifications.json")
    private val json = Json { ignoreUnknownKeys = true }
    // Set when the file is there but cannot be read, so nothing is written over it.
    private var unreadable = false
    private var items: List<Notification> = load()

    var revision by mutableIntStateOf(0)
        private set

    val notifications: List<Notification> get() = items

    private val _ignoredBannerIds = mutableStateListOf<Long>()

    /**
     * Notifications the user chose to ignore in the banner (for this run of the app).
     */
    val ignoredBannerIds: Collection<Long> get() = _ignoredBannerIds

    private val _pendingOpenRequestId = MutableStateFlow<String?>(null)

    /**
     * The request id of a notification asked to be opened from outside the list, until it is opened.
     */
    val pendingOpenRequestId: StateFlow<String?> = _pendingOpenRequestId.asStateFlow()

    fun ignoreBanner(id: Long) {
        if (id !in _ignoredBannerIds) _ignoredBannerIds.add(id)
    }

    /**
     * Forgets ignored ids that no longer name an existing notification.
     */
    fun pruneIgnoredBanners(existingIds: Set<Long>) {
        _ignoredBannerIds.retainAll { it in existingIds }
    }

    fun delete(id: Long) {
        update { list -> list.filter { it.id != id } }
    }

    fun markAsRead(id: Long) = setRead(id, true)

    fun markAsUnread(id: Long) = setRead(id, false)

    fun markAllAsRead() {
        update { list -> list.map { if (it.isRead) it else it.copy(isRead = true) } }
    }

    private fun setRead(id: Long, read: Boolean) {
        update { list -> list.map { if (it.id == id) it.copy(isRead = read) else it } }
    }

    fun findByRequestId(requestId: String): Notification? =
        items.firstOrNull { it.metadata["request_id"] == requestId }

    fun requestOpen(requestId: String) {
        _pendingOpenRequestId.value = requestId
    }

    /**
     * Clears the pending open request if it is still [requestId].
     */
    fun consumePendingOpenRequestId(requestId: String) {
        _pendingOpenRequestId.compareAndSet(requestId, null)
    }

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
        if (!unreadable) runCatching { file.writeText(json.encodeToString(ListSerializer(Notification.serializer()), items)) }
        revision++
    }

    private fun load(): List<Notification> = runCatching {
        json.decodeFromString(ListSerializer(Notification.serializer()), file.readText())
    }.getOrElse { unreadable = file.exists(); emptyList() }
}
