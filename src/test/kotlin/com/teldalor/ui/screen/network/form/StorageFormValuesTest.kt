/*
 * Exercises StorageFormValues and StorageFormState without any UI. StorageFormValues keeps the raw
 * field text. validationErrors(kind) maps each bad field name to its message, and network(kind,
 * password) builds the stored network from valid values. Each test takes a valid base value and
 * copies it with bad fields to see which keys appear. The last test runs StorageFormState's
 * sign-in in its own coroutine scope and polls its observable fields.
 */
package com.teldalor.ui.screen.network.form

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import com.teldalor.data.main.network.NfsDriveExtras
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.delay
import org.junit.Test
import strings.AppStrings
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class StorageFormValuesTest {
    /**
     * A valid NFS fixture. The uid, gid and groups are held as the text a user would type.
     */
    private val nfs = StorageFormValues(server = "files.lan", nfsVersion = 3, export = "/srv", uid = "1000", gid = "100", groups = "4, 27")

    @Test
    fun nfsFormBuildsItsNetworkAndRejectsBadFields() {
        // No mount port is given, so mountPort ends up as 0 in the extras. The server gains the
        // ":2049" suffix.
        val network = nfs.network("NFS", "")
        assertEquals("files.lan:2049", network.host)
        assertEquals(NfsDriveExtras(3, "/srv", 1000, 100, listOf(4, 27), 0), network.extras.nfs)
        // Five bad fields are set at once: an empty server, an export without a slash, a negative
        // uid, an empty entry in the groups list, and a port of 70000, which is above the 16-bit
        // range.
        val bad = nfs.copy(server = "", export = "srv", uid = "-1", groups = "1,,2", mountPort = "70000")
            .validationErrors("NFS")
        assertEquals(setOf("server", "export", "uid", "groups", "mountPort"), bad.keys)
        assertEquals(AppStrings.ui_link_address_cannot_empty, bad["server"])
        // Version 4 stores no mount port, so its text is not checked.
        assertTrue("mountPort" !in nfs.copy(nfsVersion = 4, mountPort = "x").validationErrors("NFS"))
        // network() throws on invalid values instead of building a partial entry, so callers must
        // validate first.
        assertFailsWith<IllegalArgumentException> { nfs.copy(export = "srv").network("NFS", "") }
    }

    @Test
    fun httpAddressesMustTypeTheSchemeAndCarryNoCredentialsQueryOrFragment() {
        val ok = StorageFormValues(server = "https://dav.example/files")
        assertTrue(ok.validationErrors("HttpDirectory").isEmpty())
        // Each string breaks one rule in turn: no scheme, a non-HTTP scheme, user info, a query,
        // and a fragment. The string itself is passed as the failure message.
        listOf("dav.example", "ftp://dav.example", "https://u:p@dav.example", "https://dav.example/?a=1", "https://dav.example/#x")
            .forEach { assertEquals(AppStrings.ui_link_address_invalid, ok.copy(server = it).validationErrors("HttpDirectory")["server"], it) }
    }

    @Test
    fun cloudKindsNeedAnAccountAndSeafileALibraryAndStoreNoPassword() {
        val nextcloud = StorageFormValues(server = "https://cloud.example")
        assertEquals(AppStrings.storage_authorize_first, nextcloud.validationErrors("Nextcloud")["account"])
        val signedIn = nextcloud.copy(account = "a1", connection = "c1")
        // A signed-in cloud kind stores an empty password even when one is passed.
        assertEquals("", signedIn.network("Nextcloud", "secret").password)
        assertEquals(AppStrings.storage_select_library, signedIn.validationErrors("Seafile")["library"])
        // A library id shaped like a UUID clears the last Seafile error.
        assertTrue(signedIn.copy(library = "0123abcd-0123-4567-89ab-0123456789ab").validationErrors("Seafile").isEmpty())
    }

    @Test
    fun signInStandInGrantsNoAccount() = runBlocking {
        // The state is built outside composition, using plain mutableStateOf holders. Its scope
        // uses a SupervisorJob on Dispatchers.Default, so a failing child coroutine does not
        // cancel the scope.
        val state = StorageFormState(
            "Nextcloud", mutableStateOf(StorageFormValues(server = "https://cloud.example")), mutableStateOf(""),
            false, CoroutineScope(SupervisorJob() + Dispatchers.Default), SnackbarHostState(), onSave = {},
        )
        state.authorize(false)
        // Polls every 10 ms, for up to five seconds, until sign-in is no longer busy and an error
        // has been set.
        withTimeout(5_000) { while (state.busy || state.error == null) delay(10) }
        assertEquals("sign-in is not available", state.error)
        assertEquals(null, state.authorization)
        assertTrue(state.availableAccounts.isEmpty())
    }
}
