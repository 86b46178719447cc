package com.teldalor.utils

import java.io.File

/**
 * Folders the app uses. Everything the app keeps (settings, database, logs, caches) lives under
 * [getDataPath], which the `teldalor.data.dir` system property or the `TELDALOR_DATA_DIR`
 * environment variable can move.
 */
object PathUtils {
    fun getHomePath(): String = System.getProperty("user.home")

    fun getDataPath(): String {
        val path = System.getProperty("teldalor.data.dir")
            ?: System.getenv("TELDALOR_DATA_DIR")
            ?: File(getHomePath(), ".teldalor").path
        return File(path).apply { mkdirs() }.path
    }

    fun getCachePath(): String = File(getDataPath(), "cache").apply { mkdirs() }.path
}
