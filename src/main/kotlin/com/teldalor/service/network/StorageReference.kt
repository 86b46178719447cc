package com.teldalor.service.network

import kotlinx.serialization.Serializable

/**
 * An opaque handle of a folder picked on a storage: which provider and account, where, and its
 * shown name. Dropped when the path is typed by hand.
 */
@Serializable
data class StorageReference(
    val providerType: String = "",
    val providerId: String = "",
    val accountId: String = "",
    val host: String = "",
    val share: String = "",
    val path: String = "",
    val name: String = "",
)
