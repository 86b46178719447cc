/*
 * Stand-in for the cloud sign-in service (Google Drive, Dropbox, Nextcloud and Seafile account
 * authorization), which is not part of this project. It grants no account: every sign-in and
 * token install is refused, and the list of accounts is empty.
 */
package com.teldalor.pro.cloud

/**
 * Why the stand-in refuses: the sign-in service is not available in this build.
 */
class CloudSignInUnavailableException : IllegalStateException("sign-in is not available")

/**
 * An account the service has authorized, as it would describe it.
 */
data class CloudAccount(val id: String, val kind: String, val server: String, val libraryId: String)

object CloudSignInServer {
    /**
     * The address of the sign-in page for [kind] at [server]; here always refused.
     */
    fun beginSignIn(kind: String, server: String, permissions: Set<String>): Nothing =
        throw CloudSignInUnavailableException()

    /**
     * Installs a Seafile account or library token; here always refused.
     */
    fun installSeafileToken(server: String, token: String, library: String): Nothing =
        throw CloudSignInUnavailableException()

    /**
     * The accounts signed in so far; here none.
     */
    fun accounts(): List<CloudAccount> = emptyList()

    /**
     * Forgets a started sign-in or an account; the stand-in holds none, so there is nothing to do.
     */
    fun forget(id: String) = Unit
}
