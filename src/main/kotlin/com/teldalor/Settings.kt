package com.teldalor

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.teldalor.utils.PathUtils
import java.io.File
import java.util.Properties

/**
 * The app's settings store: `settings.properties` in the data folder, written on every change.
 */
fun createSettings(): Settings {
    val file = File(PathUtils.getDataPath(), "settings.properties")
    val properties = Properties()
    if (file.isFile) file.inputStream().use(properties::load)
    return PropertiesSettings(properties) { changed ->
        synchronized(file) { file.outputStream().use { changed.store(it, null) } }
    }
}
