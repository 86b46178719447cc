/*
 * Holds a storage form's fields as a serializable value, checks them for a protocol name and turns
 * them into a Network. validationErrors returns a map from field key to message, empty when every
 * check passes. network runs those checks first and throws on the first message. It then builds
 * NFS extras only for "NFS" and cloud extras only when storageKind() is non-null. The later toInt
 * and checkNotNull calls depend on those checks having passed.
 */
package com.teldalor.ui.screen.network.form

import com.teldalor.data.main.network.CloudDriveExtras
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkDriveExtras
import com.teldalor.data.main.network.NfsDriveExtras
import com.teldalor.utils.parseNetworkAddress
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import kotlinx.serialization.Serializable
import strings.AppStrings

@Serializable
data class StorageFormValues(
    val name: String = "",
    val server: String = "",
    val username: String = "",
    val root: String = "",
    val library: String = "",
    val account: String = "",
    val connection: String = "",
    val nfsVersion: Int = 4,
    val export: String = "/",
    val uid: String = "0",
    val gid: String = "0",
    val groups: String = "",
    val mountPort: String = "0",
    val repoToken: Boolean = false,
    val readOnly: Boolean = false,
) {
    fun validationErrors(protocol: String): Map<String, String> = buildMap {
        val address = server.trim()
        // For these protocols an empty address gets the "cannot be empty" message, not "invalid".
        if (protocol in setOf("NFS", "HttpDirectory", "Nextcloud", "Seafile")) {
            val url = runCatching { Url(address) }.getOrNull()
            val valid = if (protocol == "NFS") {
                // NFS only needs an address that parseNetworkAddress accepts, with 2049 as the
                // default port.
                parseNetworkAddress(address, 2049) != null
            } else {
                url?.protocol in setOf(URLProtocol.HTTP, URLProtocol.HTTPS) &&
                    url?.host?.isNotBlank() == true &&
                    (address.startsWith("http://", true) || address.startsWith("https://", true)) &&
                    url?.user.isNullOrEmpty() && url?.password.isNullOrEmpty() &&
                    url?.parameters?.isEmpty() == true && url?.fragment?.isEmpty() == true
            }
            if (address.isEmpty()) put("server", AppStrings.ui_link_address_cannot_empty)
            else if (!valid) put("server", AppStrings.ui_link_address_invalid)
        }
        if (protocol == "NFS") {
            if (nfsVersion !in setOf(3, 4)) put("version", AppStrings.storage_invalid_nfs)
            if (!export.trim().startsWith('/')) put("export", AppStrings.storage_nfs_export_hint)
            // Both ids must parse as non-negative ints, so "-1" and "abc" each get the identity
            // hint.
            listOf("uid" to uid, "gid" to gid).forEach { (key, value) ->
                val id = value.toIntOrNull()
                if (id == null || id < 0) {
                    put(key, AppStrings.storage_nfs_identity_hint)
                }
            }
            val groupIds = groups.split(',')
            // Blank groups are allowed. Otherwise there may be at most 16 parts, and the `!=
            // false` makes an unparsable part such as the empty one in "1,,2" count as invalid.
            if (groups.isNotBlank() &&
                (groupIds.size > 16 || groupIds.any { it.trim().toIntOrNull()?.let { id -> id < 0 } != false })
            ) {
                put("groups", AppStrings.storage_nfs_groups_hint)
            }
            // Only NFSv3 checks the mount port. A non-numeric value gives null, which is outside
            // the range, so it also fails.
            if (nfsVersion == 3 && mountPort.toIntOrNull() !in 0..65535) put("mountPort", AppStrings.storage_nfs_mount_port_hint)
        }
        if (protocol.storageKind() != null) {
            // Cloud kinds need both an account and a connection.
            if (account.isBlank() || connection.isBlank()) put("account", AppStrings.storage_authorize_first)
        }
        // The library must be a UUID-shaped id.
        if (protocol == "Seafile" && !library.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))) {
            put("library", AppStrings.storage_select_library)
        }
    }

    fun network(protocol: String, password: String, pinned: Boolean = false): Network {
        val errors = validationErrors(protocol)
        // require throws IllegalArgumentException carrying the first error message.
        require(errors.isEmpty()) { errors.values.first() }
        val parsed = if (protocol == "NFS") checkNotNull(parseNetworkAddress(server.trim(), 2049)) else null
        val nfs = parsed?.let {
            NfsDriveExtras(
                nfsVersion,
                export.trim(),
                uid.toInt(),
                gid.toInt(),
                groups.split(',').filter { it.isNotBlank() }.map { it.trim().toInt() },
                if (nfsVersion == 3) mountPort.toInt() else 0,
            )
        }
        val cloud = protocol.storageKind()?.let {
            CloudDriveExtras(
                account,
                root,
                library,
                connection,
                repoToken,
                readOnly,
            )
        }
        return Network(
            name.trim().ifBlank { defaultNetworkName(protocol, server) },
            "/",
            protocol,
            parsed?.normalizedHost ?: server.trim(),
            if (protocol.storageKind() == null) username else "",
            if (protocol.storageKind() == null) password else "",
            pinned,
            NetworkDriveExtras(nfs = nfs, cloud = cloud),
        )
    }
}
