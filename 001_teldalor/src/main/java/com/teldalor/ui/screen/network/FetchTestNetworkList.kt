/*
 * Lists the entries under rootPath through the network's NetworkAccess side, returning its Result
 * unchanged.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkAccess

/**
 * The network must also implement NetworkAccess, or this cast throws ClassCastException.
 */
private suspend fun fetchTestNetworkList(testNetwork: Network, rootPath: String): Result<List<FileSimpleInfo>> =
    (testNetwork as NetworkAccess).getList(rootPath)
