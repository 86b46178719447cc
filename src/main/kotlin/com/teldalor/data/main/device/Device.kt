package com.teldalor.data.main.device

import com.teldalor.data.main.DiskBase

/**
 * A device known to this machine: another instance, or a browser visiting the link-share server.
 * [address] is where it was seen from; [code] is the verification code both sides show so the
 * host can tell visitors apart. Connected, a device is a disk of the file screen ([type] gives its icon).
 */
data class Device(
    val id: String,
    override val name: String,
    val address: String = "",
    val code: String = "",
    val type: DeviceType = DeviceType.JVM,
    override val pathSeparator: String = "/",
) : DiskBase
