package com.teldalor.cleanup

import androidx.compose.material3.SnackbarHostState
import com.teldalor.crash.exitApp
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import strings.AppStrings
import java.io.File

/**
 * A kind of app data that Developer settings can erase; [relativePaths] lie in the data folder.
 */
enum class ApplicationDataCleanupCategory(val relativePaths: List<String>) {
    Settings(listOf("settings.properties")),
    Database(listOf("teldalor.db", "teldalor.db-journal", "teldalor.db-wal", "teldalor.db-shm")),
    Notifications(listOf("notifications.json")),
    Logs(listOf("logs")),
    Cache(listOf("cache"));

    fun title(): String = when (this) {
        Settings -> AppStrings.cleanup_category_settings
        Database -> AppStrings.cleanup_category_database
        Notifications -> AppStrings.cleanup_category_notifications
        Logs -> AppStrings.cleanup_category_logs
        Cache -> AppStrings.cleanup_category_cache
    }
}

/**
 * Erases chosen kinds of app data from the data folder; the app exits afterwards, since the
 * running state still holds the old data.
 */
class ApplicationDataCleanupState(
    private val dataPath: () -> String = PathUtils::getDataPath,
) {
    val availableCategories: Set<ApplicationDataCleanupCategory> = ApplicationDataCleanupCategory.entries.toSet()

    /**
     * Deletes the files of [categories]; a failure to delete any of them fails the result.
     */
    suspend fun requestCleanup(categories: Set<ApplicationDataCleanupCategory>): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val root = File(dataPath())
                categories.flatMap { it.relativePaths }.forEach { path ->
                    val target = File(root, path)
                    if (target.exists() && !target.deleteRecursively()) {
                        error("Could not delete ${target.path}")
                    }
                }
            }
        }

    /**
     * Cleans up [categories] and exits the app; on failure the snackbar says so.
     */
    suspend fun cleanup(categories: Set<ApplicationDataCleanupCategory>, snackbarHostState: SnackbarHostState) {
        requestCleanup(categories)
            .onSuccess { exitApp() }
            .onFailure { snackbarHostState.showLatestSnackbar(AppStrings.developer_cleanup_application_data_failed) }
    }
}
