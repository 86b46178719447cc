package com.teldalor.service.network

import com.teldalor.pro.cloud.CloudSignInServer

/**
 * The cloud kinds whose storages are reached through an authorized account.
 */
enum class StorageAccountKind { GoogleDrive, Dropbox, Nextcloud, Seafile }

/**
 * Rights asked for beyond reading and writing files.
 */
enum class StorageAuthorizationPermission { SHARING }

data class StorageAuthorizationRequest(
    val protocol: String,
    val server: String,
    val replaceAccount: String?,
    val permissions: Set<StorageAuthorizationPermission>,
)

/**
 * A started sign-in: [handle] names it for cancelling, [loginUrl] is opened in the browser.
 */
data class StorageAuthorizationStart(val handle: String, val loginUrl: String)

/**
 * An authorized account of [kind] at [server] (empty for Google Drive and Dropbox); [libraryId]
 * is the Seafile library a library token is bound to.
 */
data class StorageAccount(val id: String, val kind: StorageAccountKind, val server: String, val libraryId: String = "")

data class SeafileAuthorizationRequest(
    val server: String,
    val token: String,
    val accessToken: Boolean,
    val library: String,
)

/**
 * A Seafile library.
 */
data class StorageLibrary(val id: String, val name: String)

/**
 * Cloud account authorization. It asks the sign-in service ([CloudSignInServer], a stand-in in this
 * build that grants no account).
 */
object StorageAccountPlatform {
    suspend fun begin(request: StorageAuthorizationRequest): StorageAuthorizationStart =
        CloudSignInServer.beginSignIn(request.protocol, request.server, request.permissions.map { it.name }.toSet())

    suspend fun cancel(handle: String) = CloudSignInServer.forget(handle)

    suspend fun remove(accountId: String) = CloudSignInServer.forget(accountId)

    suspend fun accounts(): List<StorageAccount> = CloudSignInServer.accounts().mapNotNull { account ->
        StorageAccountKind.entries.firstOrNull { it.name == account.kind }
            ?.let { StorageAccount(account.id, it, account.server, account.libraryId) }
    }

    suspend fun installSeafile(request: SeafileAuthorizationRequest): StorageAccount =
        CloudSignInServer.installSeafileToken(request.server, request.token, request.library)
}
