/*
 * Lists rootPath on a test Network and returns getList's Result unchanged, leaving it to the
 * caller to check for success or failure.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network

private class TestListResultAction(
    private val testNetwork: Network,
    private val rootPath: String,
) {
    suspend fun run(): Result<List<FileSimpleInfo>> = testNetwork.getList(rootPath)
}
