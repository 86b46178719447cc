/*
 * Tests SMB and WebDAV storages against real `smbd` and `apache2` processes. Each is launched by
 * `start` and tracked in `servers` so `@After` can end it. `browse` is the shared body for both:
 * it seeds a folder on the server side, adds and connects the storage through `NetworkState`, runs
 * upload, rename, download, size, folder and delete jobs, and checks the served folder on disk.
 * Separate tests cover WebDAV token headers and the parsing done by `smbAddressOf`.
 */
package com.teldalor.service.network

import com.teldalor.FreshAppData
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkDriveExtras
import com.teldalor.data.main.network.SmbDriveExtras
import com.teldalor.data.main.network.WebDavAuthType
import com.teldalor.data.main.network.WebDavDriveExtras
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.mp.KoinPlatform
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * SMB and WebDAV storages against a real `smbd` and `apache2` (mod_dav) that each test starts on
 * a free loopback port with its own configuration in a temp folder.
 */
class SmbWebDavNetworkTest {
    @get:Rule
    val app = FreshAppData()

    @get:Rule
    val temp = TemporaryFolder()

    private val servers = mutableListOf<Process>()

    @After
    fun stopServers() = servers.forEach { server ->
        server.descendants().forEach { it.destroy() }
        server.destroy()
        server.waitFor(10, TimeUnit.SECONDS)
    }

    @Test
    fun smbStorageListsReadsWritesRenamesAndDeletes() {
        val root = temp.newFolder("share")
        val port = startSmbd(root)
        // The host field holds only the address, and the share name comes from the extras.
        val extras = NetworkDriveExtras(smb = SmbDriveExtras(share = "files"))
        browse(Network("NAS", protocol = "SMB", host = "127.0.0.1:$port", username = "teldalor", password = "secret", extras = extras), root)
    }

    @Test
    fun webDavStorageListsReadsWritesRenamesAndDeletes() {
        val root = startApache()
        // `first` is the served folder checked on disk, and `second` is the port.
        browse(Network("DAV", protocol = "WebDav", host = "http://127.0.0.1:${root.second}/dav", username = "teldalor", password = "secret"), root.first)
    }

    @Test
    fun webDavTokenGoesInItsHeaderWithTheCustomHeaders() = runBlocking {
        val port = startApache().second
        // The token type uses the value "t0k", the header "X-Token" with prefix "Bearer ", and the
        // extra header X-Client. Apache grants access only when X-Token equals "Bearer t0k" and
        // X-Client equals "teldalor", so the header must be the prefix followed by the token.
        val token = WebDavDriveExtras(WebDavAuthType.TOKEN, "t0k", "X-Token", "Bearer ", mapOf("X-Client" to "teldalor"))
        val network = Network("DAV", protocol = "WebDav", host = "http://127.0.0.1:$port/dav/", extras = NetworkDriveExtras(webDav = token))
        assertTrue(network.testConnection("/").isSuccess)
        // Without the custom X-Client header the expression fails, and no basic credentials are
        // sent either, so access is refused.
        assertTrue(network.copy(extras = NetworkDriveExtras(webDav = token.copy(customHeaders = emptyMap()))).testConnection("/").isFailure)
    }

    @Test
    fun smbAddressTakesTheShareFromTheFieldElseFromTheAddress() {
        // A UNC path gives the host and the share, and the port falls back to 445, the standard
        // SMB port.
        assertEquals(SmbAddress("nas", 445, "files"), smbAddressOf("""\\nas\files"""))
        // An smb URL's explicit port is kept and the trailing slash is dropped from the share.
        assertEquals(SmbAddress("nas", 1445, "files"), smbAddressOf("smb://nas:1445/files/"))
        // The share field " docs" is trimmed and wins over the "files" in the address.
        assertEquals(SmbAddress("nas", 445, "docs"), smbAddressOf("smb://nas/files", " docs"))
        // A bracketed IPv6 address keeps its port and yields an empty share.
        assertEquals(SmbAddress("::1", 1445, ""), smbAddressOf("[::1]:1445"))
    }

    /**
     * Adds [network] through [NetworkState], connects it and runs the file jobs on a folder made
     * on the server side in [root]; then the same storage with a wrong password fails.
     */
    private fun browse(network: Network, root: File) = runBlocking {
        // The folder and file are made directly on disk, not through the storage, to check that
        // the server's view matches it.
        File(root, "inbox").mkdir()
        File(root, "inbox/old.txt").writeText("old")
        // The server may run as another user (apache runs as nobody), so the folder must be
        // writable by all.
        openToAll(File(root, "inbox"))
        val state = KoinPlatform.getKoin().get<NetworkState>()
        // `persisted = true` stores the entry as well as adding it to the state.
        val entry = state.addNetwork(network, persisted = true)
        state.connectEntry(entry)
        withTimeout(20_000) { while (state.connectedEntries.none { it.id == entry.id }) delay(50) }

        val storage = entry.network
        // Only folders are compared, which leaves any files the server shows at the root out of
        // the check.
        assertEquals(listOf("inbox"), storage.getList("/").getOrThrow().filter { it.isDirectory }.map { it.name })
        val bytes = "hello ü".toByteArray()
        storage.upload("/inbox/a b ü.txt", bytes.inputStream()).getOrThrow()
        // Compared as a set because the listing order is not fixed.
        assertEquals(setOf("old.txt", "a b ü.txt"), storage.getList("/inbox").getOrThrow().map { it.name }.toSet())
        storage.rename("/inbox/a b ü.txt", "/inbox/c.txt").getOrThrow()
        val out = ByteArrayOutputStream()
        storage.download("/inbox/c.txt", out).getOrThrow()
        assertContentEquals(bytes, out.toByteArray())
        // "hello ü" is 8 bytes in UTF-8, so the reported size must be 8.
        assertEquals(bytes.size.toLong(), storage.getFile("/inbox/c.txt").getOrThrow()?.size)
        assertNull(storage.getFile("/missing").getOrThrow())
        storage.createFolder("/new").getOrThrow()
        storage.rename("/new", "/made").getOrThrow()
        // `/inbox` still holds `old.txt` and `c.txt`, so the delete has to remove a non-empty
        // folder.
        storage.delete("/inbox").getOrThrow()
        // Only "made" may remain in the served folder, which proves both the folder rename and the
        // recursive delete.
        assertEquals(listOf("made"), root.list()?.toList())

        // Copies the original `network`, not the connected entry, with only the password changed.
        assertTrue(network.copy(password = "wrong").testConnection("/").isFailure)
    }

    /** Starts `smbd` sharing [root] as `files` to teldalor/secret; its port. */
    private fun startSmbd(root: File): Int {
        val dir = temp.newFolder("smbd")
        val port = freePort()
        val conf = File(dir, "smb.conf")
        // Maps the samba account "root" to the login name teldalor, so logging in as teldalor uses
        // the account that smbpasswd creates below.
        File(dir, "users.map").writeText("root = teldalor\n")
        conf.writeText(
            """
            [global]
            smb ports = $port
            interfaces = 127.0.0.1
            bind interfaces only = yes
            server role = standalone server
            private dir = $dir
            lock directory = $dir
            state directory = $dir
            cache directory = $dir
            pid directory = $dir
            ncalrpc dir = $dir/ncalrpc
            passdb backend = tdbsam:$dir/passdb.tdb
            username map = $dir/users.map
            log file = $dir/log.smbd
            load printers = no
            printcap name = /dev/null
            disable spoolss = yes
            [files]
            path = $root
            read only = no
            """.trimIndent(),
        )
        // `-a -s` adds the account and reads its password twice from stdin, which is why "secret"
        // is written twice.
        val passwd = ProcessBuilder("smbpasswd", "-c", "$conf", "-a", "-s", "root").redirectErrorStream(true).start()
        passwd.outputStream.use { it.write("secret\nsecret\n".toByteArray()) }
        // Expects exit code 0, with the tool's output used as the failure message.
        assertEquals(0, passwd.waitFor(), passwd.inputStream.bufferedReader().readText())
        // Its own process group: smbd ends its whole group when it stops.
        start(port, File(dir, "out.log"), "smbd", "-F", "--debug-stdout", "-s", "$conf")
        return port
    }

    /**
     * Starts `apache2` with mod_dav at `/dav`: basic auth teldalor/secret, or the token header
     * `X-Token: Bearer t0k` with `X-Client: teldalor`; the served folder and the port.
     */
    private fun startApache(): Pair<File, Int> {
        val dir = temp.newFolder("apache")
        val root = File(dir, "dav").apply { mkdir() }
        // Apache runs as nobody, so the whole path down to the served folder is opened to all.
        listOf(temp.root, dir, root).forEach(::openToAll)
        val port = freePort()
        val modules = "/usr/lib/apache2/modules"
        // `-bc` creates the password file and takes the password from the command line.
        val passwd = ProcessBuilder("htpasswd", "-bc", "$dir/users", "teldalor", "secret").redirectErrorStream(true).start()
        assertEquals(0, passwd.waitFor(), passwd.inputStream.bufferedReader().readText())
        val conf = File(dir, "httpd.conf")
        // Loads only the modules it needs. `RequireAny` admits either a valid basic-auth user or
        // the exact token and client headers, and both tests use this one config.
        conf.writeText(
            """
            ServerRoot $dir
            ServerName localhost
            Listen 127.0.0.1:$port
            LoadModule mpm_event_module $modules/mod_mpm_event.so
            LoadModule authn_core_module $modules/mod_authn_core.so
            LoadModule authn_file_module $modules/mod_authn_file.so
            LoadModule authz_core_module $modules/mod_authz_core.so
            LoadModule authz_user_module $modules/mod_authz_user.so
            LoadModule auth_basic_module $modules/mod_auth_basic.so
            LoadModule dav_module $modules/mod_dav.so
            LoadModule dav_fs_module $modules/mod_dav_fs.so
            User nobody
            Group nogroup
            PidFile $dir/httpd.pid
            ErrorLog $dir/error.log
            DAVLockDB $dir/davlock
            DocumentRoot $dir
            <Directory $root>
              Dav On
              AuthType Basic
              AuthName dav
              AuthUserFile $dir/users
              <RequireAny>
                Require valid-user
                Require expr "%{HTTP:X-Token} == 'Bearer t0k' && %{HTTP:X-Client} == 'teldalor'"
              </RequireAny>
            </Directory>
            """.trimIndent(),
        )
        // `-X` keeps apache in a single foreground process, so it can be tracked and stopped like
        // smbd.
        start(port, File(dir, "out.log"), "apache2", "-X", "-f", "$conf")
        return root to port
    }

    /** Runs [command] and waits until it listens on [port]. */
    private fun start(port: Int, log: File, vararg command: String) {
        val server = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(log).start()
        servers += server
        // Makes up to 200 checks, 100 ms apart, for about 20 s. A process that has exited fails
        // the test at once, with its log.
        repeat(200) {
            if (!server.isAlive) fail("${command.first()} stopped: ${log.readText()}")
            // A successful connect means the server is listening, and `return` leaves `start` from
            // inside `repeat`.
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        fail("${command.first()} does not listen on $port: ${log.readText()}")
    }

    /**
     * The OS picks a free loopback port, and the socket is closed right away so the server can
     * bind it.
     */
    private fun freePort() = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** Lets apache's own user (nobody) into [folder]. */
    private fun openToAll(folder: File) {
        // Grants read, write and execute to owner, group and others alike.
        Files.setPosixFilePermissions(folder.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"))
    }
}
