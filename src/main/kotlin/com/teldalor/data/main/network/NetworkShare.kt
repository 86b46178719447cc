/*
 * Wraps a link share as a network storage, passing the link as the host and its password as the
 * password, under the fixed protocol `LinkShare`.
 */
package com.teldalor.data.main.network

/**
 * A storage that is another TeldaLor's shared files, reached by its share link ([sharedUrl]).
 */
class NetworkShare(
    name: String = "",
    val sharedUrl: String = "",
    val sharedPassword: String = "",
    pathSeparator: String = "/",
    username: String = "",
    pinned: Boolean = false,
) : Network(name, pathSeparator, "LinkShare", sharedUrl, username, sharedPassword, pinned) {
    /**
     * Copies stay link shares: the protocol and extras arguments are ignored, host becomes the
     * link, and the id carries over.
     */
    override fun copy(
        name: String,
        pathSeparator: String,
        protocol: String,
        host: String,
        username: String,
        password: String,
        pinned: Boolean,
        extras: NetworkDriveExtras,
    ): Network = NetworkShare(name, host, password, pathSeparator, username, pinned).also { it.id = id }
}
