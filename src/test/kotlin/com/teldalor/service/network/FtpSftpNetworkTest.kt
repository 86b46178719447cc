/*
 * Tests the FTP, FTPS and SFTP network storages against real servers on loopback: Apache FtpServer
 * and Apache SSHD. Both servers share one temp root that starts with a single "docs" folder and
 * accept one user and password. exerciseStorage runs the same connect, list, create, upload,
 * rename, download and delete sequence through NetworkState and Network for any protocol. SFTP
 * host keys must be trusted first, either through the UI prompt that SftpHostKeyTrust exposes or
 * through known-hosts text in the storage's extras. Each start helper registers a stop lambda in
 * stops, and @After runs them.
 */
package com.teldalor.service.network

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.App
import com.teldalor.FreshAppData
import com.teldalor.data.main.network.FtpDriveExtras
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkDriveExtras
import com.teldalor.data.main.network.SftpDriveExtras
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.utils.PathUtils
import com.teldalor.utils.SettingsUtils
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.ftpserver.DataConnectionConfigurationFactory
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.PublicKey
import kotlin.concurrent.thread
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class FtpSftpNetworkTest {
    @get:Rule
    val app = FreshAppData()

    /**
     * This is created when the test instance is built, and JUnit builds one instance per test, so
     * each test gets its own root; "docs" is the only entry the listings expect.
     */
    private val root: File = Files.createTempDirectory("server-root").toFile().apply { resolve("docs").mkdir() }
    private val stops = mutableListOf<() -> Unit>()
    /**
     * startSftp sets this, and the known-hosts test builds its known-hosts line from it.
     */
    private var hostKey: PublicKey? = null
    /**
     * startFtp sets this in FTPS mode, and the FTPS test later uses it as the trust store.
     */
    private var keystore: File? = null

    @After
    fun stopServers() = stops.forEach { it() }

    @Test
    fun ftpStorageListsWritesReadsRenamesAndDeletesThroughNetworkState() = runBlocking {
        exerciseStorage(Network(name = "ftp", protocol = "FTP", host = "127.0.0.1:${startFtp(ftps = false)}", username = "alice", password = "secret"))
    }

    @Test
    fun ftpsListsOverTlsAndAWrongPasswordFails() = runBlocking {
        val port = startFtp(ftps = true)
        val extras = NetworkDriveExtras(ftp = FtpDriveExtras(ftpsEnabled = true))
        val ftps = Network(protocol = "FTP", host = "127.0.0.1:$port", username = "alice", password = "secret", extras = extras)
        // A certificate that no trusted authority signed is refused; once the trust store holds it, it is taken.
        assertTrue(ftps.testConnection("/").isFailure)
        // The trust-store properties are JVM-wide. Previous values are saved and restored in
        // finally, and a property that was unset before is cleared again.
        val trust = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").associateWith { System.getProperty(it) }
        System.setProperty("javax.net.ssl.trustStore", keystore!!.path)
        // This matches the keystore password that selfSignedKeystore gives keytool.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        try {
            assertEquals(listOf("docs"), ftps.testConnection("/").getOrThrow().map { it.name })
            // copy keeps the host and extras and changes only the password, so only authentication
            // can fail here.
            assertTrue(ftps.copy(password = "wrong").testConnection("/").isFailure)
        } finally {
            trust.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        }
    }

    @Test
    fun sftpAsksOnceToTrustTheHostKeyThenWorksThroughNetworkState() = runComposeUiTest {
        SettingsUtils.setWelcomeAgreementAccepted(true)
        val port = startSftp()
        val networkState = KoinPlatform.getKoin().get<NetworkState>()
        val entry = runBlocking {
            networkState.addNetwork(Network(name = "sftp", protocol = "SFTP", host = "127.0.0.1:$port", username = "alice", password = "secret"), true)
        }
        setContent { App() }
        networkState.connectEntry(entry)
        // Connecting through NetworkState raises a trust prompt, which shows as a non-null pending
        // value.
        waitUntil(timeoutMillis = 20_000) { KoinPlatform.getKoin().get<SftpHostKeyTrust>().pending.value != null }
        // A second check of the same key while the dialog waits shares its answer: one click lets both through.
        var secondError: Throwable? = null
        // A second client checks the same unknown key on another thread; it blocks until the
        // prompt is answered.
        val second = thread { runCatching { SftpNetworkClient(entry.network).close() }.onFailure { secondError = it } }
        waitUntil(timeoutMillis = 20_000) {
            // WAITING with SftpHostKeyTrust on its stack means the thread is parked waiting for
            // that shared answer.
            second.state == Thread.State.WAITING && second.stackTrace.any { it.className == SftpHostKeyTrust::class.java.name }
        }
        onNodeWithText(AppStrings.ui_trust_connect).performClick()
        waitUntil(timeoutMillis = 20_000) { networkState.connectedEntries.isNotEmpty() }
        second.join(20_000)
        assertFalse(second.isAlive)
        assertNull(secondError)
        // The trusted key is saved to known_hosts under the bracketed "[host]:port" form used for
        // a non-default port.
        assertTrue(File(PathUtils.getDataPath(), "known_hosts").readText().startsWith("[127.0.0.1]:$port "))

        // Disconnecting first lets exerciseStorage find this same entry by identity and connect it
        // again.
        networkState.disconnect(entry)
        runBlocking { exerciseStorage(entry.network) }
        // Deleting a folder removes a link in it, not the folder the link points to.
        root.resolve("keep").mkdir()
        root.resolve("keep/k.txt").writeText("k")
        root.resolve("docs/gone").mkdir()
        // The relative target ../../keep, from docs/gone, resolves to root/keep, outside the
        // folder being deleted.
        Files.createSymbolicLink(root.toPath().resolve("docs/gone/link"), Path.of("../../keep"))
        runBlocking { entry.network.delete("/docs/gone").getOrThrow() }
        assertFalse(root.resolve("docs/gone").exists())
        assertTrue(root.resolve("keep/k.txt").exists())
        // After the prompt is answered, no trust request is left pending.
        assertNull(KoinPlatform.getKoin().get<SftpHostKeyTrust>().pending.value)
    }

    @Test
    fun sftpRefusesAnUnansweredKeyTrustsTheStoragesKnownHostsAndFailsOnAWrongPassword() = runBlocking {
        val port = startSftp()
        val sftp = Network(protocol = "SFTP", host = "127.0.0.1:$port", username = "alice", password = "secret")
        val refused = sftp.testConnection("/").exceptionOrNull()
        assertEquals(AppStrings.ui_sftp_host_key_of_arg0_not_trusted.format("[127.0.0.1]:$port"), refused?.message)

        // A known-hosts line is built from the server's public host key, so the storage trusts it
        // without any prompt.
        val knownHosts = "[127.0.0.1]:$port " + PublicKeyEntry.toString(hostKey!!)
        val known = sftp.copy(extras = NetworkDriveExtras(sftp = SftpDriveExtras(knownHosts = knownHosts)))
        assertEquals(listOf("docs"), known.testConnection("/").getOrThrow().map { it.name })
        assertTrue(known.copy(password = "wrong").testConnection("/").isFailure)
    }

    /** The file jobs on a connected storage: connect, list, create folder, upload, download, rename, delete. */
    private suspend fun exerciseStorage(network: Network) {
        val koin = KoinPlatform.getKoin()
        val networkState = koin.get<NetworkState>()
        // The entry is matched by identity (===), so a Network already added by the caller is
        // reused; otherwise it is added here.
        val entry = networkState.entries.firstOrNull { it.network === network } ?: networkState.addNetwork(network, true)
        networkState.connectEntry(entry)
        // The connect has finished once FileState's deskType is this exact Network instance; it
        // waits up to 20 s.
        withTimeout(20_000) { while (koin.get<FileState>().deskType.value !== network) delay(50) }
        assertEquals(listOf("docs"), network.getList("/").getOrThrow().map { it.name })
        // The bytes cycle through 0..250. Since 251 does not divide any power of two, a dropped or
        // reordered chunk of such a size changes the content.
        val bytes = ByteArray(100_000) { (it % 251).toByte() }
        network.createFolder("/docs/new").getOrThrow()
        network.upload("/docs/new/a.bin", bytes.inputStream()).getOrThrow()
        network.rename("/docs/new/a.bin", "/docs/new/b.bin").getOrThrow()
        val read = ByteArrayOutputStream().also { network.download("/docs/new/b.bin", it).getOrThrow() }
        assertContentEquals(bytes, read.toByteArray())
        assertEquals(100_000, network.getFile("/docs/new/b.bin").getOrThrow()?.size)
        // The folder still holds b.bin, so this delete has to remove its contents too.
        network.delete("/docs/new").getOrThrow()
        assertTrue(network.getList("/docs").getOrThrow().isEmpty())
        // The emptiness is also checked on the server's disk, not just through the storage's own
        // listing.
        assertTrue(root.resolve("docs").list()!!.isEmpty())
        networkState.disconnect(entry)
    }

    private fun startFtp(ftps: Boolean): Int {
        val users = PropertiesUserManagerFactory().createUserManager()
        users.save(BaseUser().apply {
            name = "alice"
            password = "secret"
            homeDirectory = root.path
            // WritePermission lets this user create, upload, rename and delete under root.
            authorities = listOf(WritePermission())
        })
        val listener = ListenerFactory().apply {
            serverAddress = "127.0.0.1"
            // Port 0 binds a free port, and listener.port reads the real port once the server has
            // started.
            port = 0
            if (ftps) {
                val ssl = SslConfigurationFactory().apply {
                    // The generated keystore is also kept so the FTPS test can trust its
                    // certificate.
                    keystoreFile = selfSignedKeystore().also { keystore = it }
                    keystorePassword = "changeit"
                }.createSslConfiguration()
                sslConfiguration = ssl
                // Data connections use the same SSL setup, so listings and transfers are encrypted
                // as well as the control channel.
                dataConnectionConfiguration = DataConnectionConfigurationFactory().apply { sslConfiguration = ssl }
                    .createDataConnectionConfiguration()
            }
        }.createListener()
        val server = FtpServerFactory().apply {
            userManager = users
            addListener("default", listener)
        }.createServer()
        server.start()
        stops += { server.stop() }
        return listener.port
    }

    private fun selfSignedKeystore(): File {
        // nanoTime keeps each keystore file name unique, and the file sits beside root rather than
        // inside the served tree.
        val file = File(root.parentFile, "ftps-${System.nanoTime()}.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "changeit", "-keypass", "changeit",
        ).redirectErrorStream(true).start()
        // A non-zero exit fails the test, with keytool's combined output as the message.
        assertEquals(0, process.waitFor(), process.inputStream.bufferedReader().readText())
        return file
    }

    private fun startSftp(): Int {
        // The key file sits beside root under a unique name, and loadKeys generates the key pair
        // there when the file does not exist yet.
        val keys = SimpleGeneratorHostKeyProvider(root.parentFile.toPath().resolve("host-${System.nanoTime()}.ser"))
        hostKey = keys.loadKeys(null).first().public
        val server = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            port = 0
            keyPairProvider = keys
            // Only this one user and password pair is accepted; no other authentication is set up
            // here.
            setPasswordAuthenticator { user, password, _ -> user == "alice" && password == "secret" }
            subsystemFactories = listOf(SftpSubsystemFactory())
            // The SFTP path "/" maps to root, so "/docs" is root/docs on disk.
            fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        }
        server.start()
        // stop(true) shuts the server down at once, without waiting for open sessions to close.
        stops += { server.stop(true) }
        return server.port
    }
}
