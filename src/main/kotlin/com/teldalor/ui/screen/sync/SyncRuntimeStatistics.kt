package com.teldalor.ui.screen.sync

import com.teldalor.service.operation.TransferWaitReason

/**
 * Holds an optional speed text, a parallelism count and the set of reasons why transfers are
 * waiting.
 */
internal data class SyncRuntimeStatistics(
    val speed: String?,
    val parallelism: Int,
    val waiting: Set<TransferWaitReason>
)
