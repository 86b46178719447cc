package com.teldalor.ui.screen.file.share

import com.teldalor.ui.state.file.FileShareStatus

/**
 * A device can be picked for sending unless a send to it is still waiting or running.
 */
fun canSelectDeviceShare(status: FileShareStatus?): Boolean =
    status != FileShareStatus.WAITING && status != FileShareStatus.SENDING
