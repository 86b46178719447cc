/*
 * Three sort keys: entry name, host or protocol.
 */
package com.teldalor.ui.screen.network

internal enum class NetworkSortOption { Name, Host, Protocol }
