/*
 * Stand-in for the account (sign-in) server of the pro layer, which is not part of this project.
 * It knows no account, so every session lookup answers "signed out".
 */
package com.teldalor.pro.server

/**
 * A signed-in account as the server would describe it.
 */
data class AccountSession(val userId: String, val token: String)

object AccountServer {
    /**
     * The session that [token] stands for, or null when it stands for none; here always null.
     */
    fun session(token: String?): AccountSession? = null

    /**
     * The settings that the account keeps for this device; an unknown session keeps none.
     */
    fun deviceSettings(session: AccountSession): Map<String, String> = emptyMap()

    /**
     * Announcements published for signed-in users; an unknown session gets none.
     */
    fun announcements(session: AccountSession): List<String> = emptyList()
}
