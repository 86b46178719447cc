package com.teldalor.utils

import java.io.File

/**
 * The requests one device made to the share server, kept in `device-request-logs/<id>.log` in the
 * data folder, one path per line.
 */
class DeviceRequestLogUtils(deviceId: String) {
    private val file = File(logDirectory(), deviceId.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".log")

    @Synchronized
    fun add(path: String) {
        file.parentFile.mkdirs()
        file.appendText(path.replace('\n', ' ') + "\n")
    }

    @Synchronized
    fun getAllPaths(): List<String> = if (file.exists()) file.readLines().filter { it.isNotEmpty() } else emptyList()

    @Synchronized
    fun clear() {
        file.delete()
    }

    companion object {
        private fun logDirectory() = File(PathUtils.getDataPath(), "device-request-logs")

        /**
         * Deletes the stored logs of every device.
         */
        fun clearAllLogs() {
            logDirectory().deleteRecursively()
        }
    }
}
