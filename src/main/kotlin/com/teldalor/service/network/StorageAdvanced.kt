package com.teldalor.service.network

/**
 * The version and share features a storage may offer beyond its files.
 */
enum class StorageAdvancedFeature { LIST_VERSIONS, RESTORE_VERSION, LIST_SHARES, CREATE_LINK, INVITE_USER, REVOKE_SHARE }

/**
 * Whether a storage offers a feature now, and if not, why.
 */
enum class StorageFeatureAvailability { AVAILABLE, UNSUPPORTED, PERMISSION_DENIED, AUTHORIZATION_REQUIRED }

/**
 * A feature was asked for that the storage does not offer ([availability] tells why).
 */
class StorageFeatureException(val availability: StorageFeatureAvailability) : IllegalStateException(availability.name)

enum class StorageShareKind { LINK, INVITATION }

/**
 * A share to create: a link, or an invitation of [recipient]; [role] is one of the storage's
 * share roles, [expiresAt] in epoch milliseconds or null for none.
 */
data class StorageShareRequest(
    val kind: StorageShareKind,
    val role: String,
    val recipient: String?,
    val expiresAt: Long?,
)

/**
 * A share of a file: its [url] for a link, its [recipient] for an invitation.
 */
data class StorageShare(
    val id: String,
    val kind: StorageShareKind,
    val recipient: String?,
    val role: String,
    val expiresAt: Long?,
    val url: String?,
    val canRevoke: Boolean,
)

/**
 * An earlier version of a file; [updatedDate] in epoch milliseconds.
 */
data class StorageVersion(val id: String, val size: Long?, val updatedDate: Long?)

/**
 * One page of a listing; [nextCursor] asks for the next one, null after the last.
 */
data class StoragePage<T>(val entries: List<T>, val nextCursor: String?)

/**
 * What a storage offers of [StorageAdvancedFeature]: each feature's availability (a feature not
 * named is unsupported), the roles a share can give and whether a share can expire.
 */
data class StorageAdvancedCapabilities(
    val features: Map<StorageAdvancedFeature, StorageFeatureAvailability> = emptyMap(),
    val shareRoles: Set<String> = emptySet(),
    val shareExpiry: Boolean = false,
) {
    fun availability(feature: StorageAdvancedFeature): StorageFeatureAvailability =
        features[feature] ?: StorageFeatureAvailability.UNSUPPORTED

    /** Throws [StorageFeatureException] unless [feature] is available. */
    fun require(feature: StorageAdvancedFeature) {
        val availability = availability(feature)
        if (availability != StorageFeatureAvailability.AVAILABLE) throw StorageFeatureException(availability)
    }

    /**
     * Throws unless the storage can make [request]: its kind's feature is available, its role is
     * one of [shareRoles], an invitation names a recipient and an expiry is only given where shares
     * expire.
     */
    fun validateShare(request: StorageShareRequest) {
        require(if (request.kind == StorageShareKind.LINK) StorageAdvancedFeature.CREATE_LINK else StorageAdvancedFeature.INVITE_USER)
        require(request.role in shareRoles) { request.role }
        require(request.kind == StorageShareKind.LINK || !request.recipient.isNullOrBlank()) { "recipient" }
        require(request.expiresAt == null || shareExpiry) { "expiresAt" }
    }
}
