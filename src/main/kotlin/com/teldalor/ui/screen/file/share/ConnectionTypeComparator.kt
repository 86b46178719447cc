/*
 * Orders shared devices by their connection type into three ranked groups, with the lowest rank
 * first.
 */
package com.teldalor.ui.screen.file.share

internal class ConnectionTypeComparator : Comparator<com.teldalor.db.deviceReceiveShare.SelectAll> {

    override fun compare(
        first: com.teldalor.db.deviceReceiveShare.SelectAll,
        second: com.teldalor.db.deviceReceiveShare.SelectAll
    ): Int {
        // For example, AUTO_CONNECT (0) against REJECTED (2) gives a negative value, so the
        // auto-connect device sorts first; APPROVED and WAITING both rank 1 and compare equal.
        return compareValues(a = first.connectionType.listOrder(), b = second.connectionType.listOrder())
    }

    // Auto-connect devices first, then approved/waiting, then banned/rejected
    private fun com.teldalor.data.main.device.DeviceConnectType.listOrder(): Int {
        // The when has no else branch, so adding a connection type stops this from compiling until
        // it is ranked.
        return when (this) {
            com.teldalor.data.main.device.DeviceConnectType.AUTO_CONNECT -> 0
            com.teldalor.data.main.device.DeviceConnectType.APPROVED,
            com.teldalor.data.main.device.DeviceConnectType.WAITING -> 1
            com.teldalor.data.main.device.DeviceConnectType.PERMANENTLY_BANNED,
            com.teldalor.data.main.device.DeviceConnectType.REJECTED -> 2
        }
    }
}
