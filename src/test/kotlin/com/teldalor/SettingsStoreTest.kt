/*
 * Checks that createSettings keeps its values in settings.properties inside the folder named by
 * teldalor.data.dir, so that a store created later reads back what an earlier one wrote.
 */
package com.teldalor

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files

class SettingsStoreTest {
    @Test
    fun settingsAreKeptInTheDataFolderAcrossStores() {
        val folder = Files.createTempDirectory("teldalor").toFile()
        System.setProperty("teldalor.data.dir", folder.path)
        createSettings().apply {
            putInt("settings.fileShare.port", 12345)
            // The value holds '=' and a space, which are special in properties files, so this
            // checks that they survive the round trip.
            putString("settings.name", "a=b c")
        }
        val reopened = createSettings()
        assertEquals(12345, reopened.getInt("settings.fileShare.port", 0))
        assertEquals("a=b c", reopened.getString("settings.name", ""))
        assert(File(folder, "settings.properties").isFile)
    }
}
