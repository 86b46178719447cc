/*
 * Tests a content vault on an SFTP storage served by an in-JVM SSHD server rooted at a temp
 * folder. The first test sets up a password through `StorageContentPlatform`, enables the returned
 * reference on a copy of the storage, and checks the vault's behaviour. Content on the server is
 * ciphertext while reads in the app are plain. Locking makes downloads fail, a wrong password
 * fails to unlock and the right one restores reads. The second test does the setup through the
 * edit screen's toggle and password field and checks that the vault marker lands in the server's
 * root.
 */
package com.teldalor.service.network

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.network.NetworkEditScreen
import com.teldalor.ui.state.main.NetworkState
import org.koin.mp.KoinPlatform
import strings.AppStrings
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkDriveExtras
import com.teldalor.data.main.network.SftpDriveExtras
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StorageVaultTest {
    @get:Rule
    val app = FreshAppData()

    /**
     * The SFTP server's virtual root, which the tests read from disk directly to see what the
     * server stores.
     */
    private val root = Files.createTempDirectory("vault-root").toFile()
    private lateinit var server: SshServer

    @After
    fun stop() = server.stop(true)

    @Test
    fun aVaultOnAnSftpStorageKeepsContentEncryptedOnTheServerAndPlainInTheApp() = runBlocking {
        val sftp = sftpStorage()
        // The config of the plain storage, used to set up the password and to find it again.
        val config = sftp.connectionConfig()
        // Returns the vault reference, which is then enabled on the storage's extras.
        val reference = StorageContentPlatform.setupPassword(config, "correct horse battery".toCharArray()).getOrThrow()
        val vaulted = sftp.copy(extras = sftp.extras.copy(contentEncryption = reference.copy(enabled = true)))
        val vaultConfig = vaulted.connectionConfig()
        // Looking up the plain storage's password location returns the same reference, so the
        // setup is found through the storage itself.
        assertEquals(reference, StorageContentPlatform.inspectPasswordLocation(config).getOrThrow().reference)

        vaulted.upload("/note.txt", "secret text".toByteArray().inputStream()).getOrThrow()
        // The raw file on the server must not contain the plain text.
        assertFalse(root.resolve("note.txt").readText().contains("secret text"))
        // The listing still shows "note.txt", so file names stay as they were.
        assertEquals(listOf("note.txt"), vaulted.getList("/").getOrThrow().map { it.name })
        assertEquals("secret text", read(vaulted))

        StorageContentPlatform.lock(vaultConfig)
        // After `lock`, a download fails with the Locked code.
        assertEquals(StorageContentErrorCode.Locked, (vaulted.download("/note.txt", ByteArrayOutputStream()).exceptionOrNull() as StorageContentException).code)
        val wrong = StorageContentPlatform.unlockPassword(vaultConfig, "wrong password!".toCharArray()).exceptionOrNull()
        assertEquals(StorageContentErrorCode.UnlockFailed, (wrong as StorageContentException).code)
        StorageContentPlatform.unlockPassword(vaultConfig, "correct horse battery".toCharArray()).getOrThrow()
        // The right password unlocks the vault again, and reads work after it.
        assertTrue(StorageContentPlatform.status(vaultConfig).getOrThrow().unlocked)
        assertEquals("secret text", read(vaulted))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theEditScreenOfAnSftpStorageSetsUpItsVaultOnSave() = runComposeUiTest {
        val networkState = KoinPlatform.getKoin().get<NetworkState>()
        val entry = runBlocking { networkState.addNetwork(sftpStorage(), true) }
        val screen = NetworkEditScreen(entry)
        val navigator = AppNavigator(listOf(screen))
        setContent { TeldaLorAppTheme { CompositionLocalProvider(LocalAppNavigator provides navigator) { screen.Content() } } }
        // The toggle may start disabled, so the test polls up to 10 s until it is enabled.
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithTag("storage-content-toggle").assertIsEnabled() }.isSuccess }
        onNodeWithTag("storage-content-toggle").performClick()
        onNodeWithTag("storage-content-password-input").performTextInput("correct horse battery")
        onNode(hasText(AppStrings.ui_save), useUnmergedTree = true).performClick()
        // Saving completes asynchronously, so the test waits until the stored entry has its
        // encryption enabled.
        waitUntil(timeoutMillis = 10_000) { networkState.entries.single().network.extras.contentEncryption?.enabled == true }
        assertTrue(root.resolve(".teldalor-vault").exists())
    }

    private suspend fun read(network: Network) =
        ByteArrayOutputStream().also { network.download("/note.txt", it).getOrThrow() }.toString(Charsets.UTF_8)

    private fun sftpStorage(): Network {
        // The `nanoTime` in the file name gives each call a new host key file, beside the root
        // rather than inside it.
        val keys = SimpleGeneratorHostKeyProvider(root.parentFile.toPath().resolve("host-${System.nanoTime()}.ser"))
        // The public key of the first key pair becomes the expected host key below.
        val hostKey = keys.loadKeys(null).first().public
        server = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            port = 0
            keyPairProvider = keys
            // Accepts only the fixed pair alice/secret.
            setPasswordAuthenticator { user, password, _ -> user == "alice" && password == "secret" }
            subsystemFactories = listOf(SftpSubsystemFactory())
            fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        }
        // Port 0 is set above, so the real port is read from `server.port` only after `start`.
        server.start()
        // A known-hosts line for a non-default port puts the host in brackets before ":port",
        // followed by the key.
        val knownHosts = "[127.0.0.1]:${server.port} " + PublicKeyEntry.toString(hostKey)
        return Network(
            protocol = "SFTP", host = "127.0.0.1:${server.port}", username = "alice", password = "secret",
            extras = NetworkDriveExtras(sftp = SftpDriveExtras(knownHosts = knownHosts)),
        )
    }
}
