package com.teldalor.data.main.device

/**
 * A device known to this machine: another instance, or a browser visiting the link-share server.
 * [address] is where it was seen from; [code] is the verification code both sides show so the
 * host can tell visitors apart.
 */
data class Device(
    val id: String,
    val name: String,
    val address: String = "",
    val code: String = "",
)
