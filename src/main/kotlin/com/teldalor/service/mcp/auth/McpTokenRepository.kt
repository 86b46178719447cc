package com.teldalor.service.mcp.auth

import com.teldalor.db.McpTokenRow
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/**
 * A named MCP token as the list shows it; its secret is not kept, only a hash of it.
 */
data class McpTokenRecord(
    val lookupId: String,
    val name: String,
    val scopes: Set<McpTokenScope>,
    val enabled: Boolean,
)

/**
 * The bearer value of a token, `<lookupId>.<secret>`, returned once by create and rotate.
 */
data class McpOneTimeTokenSecret(val token: String)

/**
 * The MCP tokens, kept in the database: each with a name, scopes, an enabled flag and the SHA-256
 * hash of its secret. A bearer value is accepted by [verify] only while its token is enabled and its
 * secret is the latest one.
 */
class McpTokenRepository(private val database: TeldaLorDatabase) {
    private val queries get() = database.mcpTokenQueries
    private val random = SecureRandom()

    suspend fun list(): List<McpTokenRecord> = withContext(Dispatchers.IO) {
        queries.selectAll().executeAsListAwait().map { it.toRecord() }
    }

    suspend fun create(name: String, scopes: Set<McpTokenScope>): McpOneTimeTokenSecret = withContext(Dispatchers.IO) {
        val lookupId = UUID.randomUUID().toString().replace("-", "").take(12)
        val secret = newSecret()
        queries.insert(lookupId, name, scopes.joinToString(",") { it.name }, hash(secret), System.currentTimeMillis())
        McpOneTimeTokenSecret("$lookupId.$secret")
    }

    suspend fun rename(lookupId: String, name: String) {
        withContext(Dispatchers.IO) { queries.updateName(name, lookupId) }
    }

    suspend fun setScopes(lookupId: String, scopes: Set<McpTokenScope>) {
        withContext(Dispatchers.IO) { queries.updateScopes(scopes.joinToString(",") { it.name }, lookupId) }
    }

    suspend fun setEnabled(lookupId: String, enabled: Boolean) {
        withContext(Dispatchers.IO) { queries.updateEnabled(enabled, lookupId) }
    }

    /**
     * Gives the token [lookupId] a new secret; the old one is refused from now on.
     */
    suspend fun rotate(lookupId: String): McpOneTimeTokenSecret = withContext(Dispatchers.IO) {
        val secret = newSecret()
        queries.updateSecretHash(hash(secret), lookupId)
        McpOneTimeTokenSecret("$lookupId.$secret")
    }

    suspend fun delete(lookupId: String) {
        withContext(Dispatchers.IO) { queries.delete(lookupId) }
    }

    /**
     * The enabled token whose current secret is [bearer]; null for any other value.
     */
    suspend fun verify(bearer: String): McpTokenRecord? = withContext(Dispatchers.IO) {
        val lookupId = bearer.substringBefore('.', "")
        val row = queries.selectById(lookupId).executeAsListAwait().firstOrNull() ?: return@withContext null
        val matches = MessageDigest.isEqual(row.secretHash.toByteArray(), hash(bearer.substringAfter('.')).toByteArray())
        if (matches && row.enabled) row.toRecord() else null
    }

    private fun newSecret(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun hash(secret: String): String =
        MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun McpTokenRow.toRecord() = McpTokenRecord(
        lookupId = lookupId,
        name = name,
        scopes = scopes.split(',').mapNotNull { name -> McpTokenScope.entries.firstOrNull { it.name == name } }.toSet(),
        enabled = enabled,
    )
}
