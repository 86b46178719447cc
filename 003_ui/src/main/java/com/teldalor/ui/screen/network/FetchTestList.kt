/*
 * Fetches the file listing under a root path from a network entry, returned as a Result.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkAccess

/**
 * The network must also be a NetworkAccess, or the cast throws rather than returning a failed
 * Result.
 */
private suspend fun fetchTestList(
    testNetwork: Network,
    rootPath: String
): kotlin.Result<List<FileSimpleInfo>> = (testNetwork as NetworkAccess).getList(rootPath)
