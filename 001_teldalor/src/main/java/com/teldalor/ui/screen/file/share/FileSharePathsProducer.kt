/*
 * Sets the produced state to the device log's getAllPaths result. When deviceLog is null, it sets
 * an empty list.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.ProduceStateScope

import com.teldalor.utils.DeviceRequestLogUtils

internal class FileSharePathsProducer(
    private val deviceLog: DeviceRequestLogUtils?,
) {
    suspend fun ProduceStateScope<List<String>>.produce() {
        value = deviceLog?.getAllPaths().orEmpty()
    }
}
