package com.teldalor.service.http.server

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Which local addresses to list: the IPv4 addresses of interfaces that are up, or every address.
 */
enum class SocketClientIPEnum { IPV4_UP, ALL }

/**
 * The addresses of this machine's network interfaces; loopback ones only with [SocketClientIPEnum.ALL].
 */
fun getAllIPAddresses(type: SocketClientIPEnum): List<String> =
    runCatching { NetworkInterface.getNetworkInterfaces().toList() }.getOrDefault(emptyList())
        .filter { type == SocketClientIPEnum.ALL || (it.isUp && !it.isLoopback) }
        .flatMap { it.inetAddresses.toList() }
        .filter { type == SocketClientIPEnum.ALL || it is Inet4Address }
        .mapNotNull { it.hostAddress?.substringBefore('%') }
        .distinct()
