/*
 * Starts an s3proxy server in this JVM over a filesystem blob store in a temp folder, with the
 * bucket "files". The test then fills the app's S3 form in Compose, first without a region, which
 * must not save, and then completely. It connects the saved entry through `NetworkState` and runs
 * folder and file jobs on it. The blob store is also read directly, to check the objects left
 * behind.
 */
package com.teldalor.service.network

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.data.main.network.S3DriveExtras
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.network.NetworkAddEntryScreen
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.Properties
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * An S3 storage against s3proxy (in this JVM, on a free loopback port, over a filesystem blob store as
 * the README runs it),
 * added through the add screen's S3 form and then browsed through [NetworkState].
 */
@OptIn(ExperimentalTestApi::class)
class S3NetworkTest {
    @get:Rule
    val app = FreshAppData()

    /**
     * The free port is chosen before the proxy is built, because the endpoint URI needs it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val root = Files.createTempDirectory("teldalor-s3")
    /**
     * The same blob store object is queried at the end to see the raw object names.
     */
    private val blobStore = ContextBuilder.newBuilder("filesystem")
        .overrides(Properties().apply { setProperty("jclouds.filesystem.basedir", root.toString()) })
        .build(BlobStoreContext::class.java).blobStore
    /**
     * Accepts AWS V2 or V4 signatures for the key pair teldalor/secret.
     */
    private val proxy = S3Proxy.builder()
        .blobStore(blobStore)
        .endpoint(URI.create("http://127.0.0.1:$port"))
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "teldalor", "secret")
        .build()
        .apply {
            // The bucket exists before the form points at it.
            blobStore.createContainerInLocation(null, "files")
            start()
            // `start` returns before the server is ready, so this spins until its state reads
            // STARTED.
            while (state != "STARTED") Thread.sleep(10)
        }

    @After
    fun stopServer() {
        proxy.stop()
        root.toFile().deleteRecursively()
    }

    @Test
    fun s3StorageIsAddedByItsFormThenListsReadsWritesRenamesAndDeletes() = runComposeUiTest {
        val state = KoinPlatform.getKoin().get<NetworkState>()
        // The navigator holds only the add screen, which is rendered directly below.
        val navigator = AppNavigator(listOf(NetworkAddEntryScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) { NetworkAddEntryScreen().Content() }
            }
        }
        // Chooses S3 in the protocol picker, which brings up the S3 fields.
        onNodeWithText("S3").performClick()
        // The form scrolls, so each label is scrolled into view before typing into the text field
        // that carries it.
        fun field(label: String, text: String) {
            onNode(hasScrollAction()).performScrollToNode(hasText(label))
            onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        }
        field(AppStrings.ui_endpoint, "http://127.0.0.1:$port")
        field(AppStrings.network_s3_access_key_id_label, "teldalor")
        field(AppStrings.network_s3_secret_access_key_label, "secret")
        field(AppStrings.network_s3_bucket_label, "files")
        // Without a region the form does not save.
        onNodeWithText(AppStrings.ui_save, useUnmergedTree = true).performClick()
        waitForIdle()
        assertTrue(state.entries.isEmpty())
        field(AppStrings.network_s3_region_label, "us-east-1")
        // With path style the bucket goes in the URL path rather than the host name. That matters
        // here because the endpoint is a bare loopback IP.
        onNode(hasScrollAction()).performScrollToNode(hasText(AppStrings.network_force_path_style_label))
        onNodeWithText(AppStrings.network_force_path_style_label).performClick()
        onNodeWithText(AppStrings.ui_save, useUnmergedTree = true).performClick()
        // Saving completes asynchronously, so the test waits up to 10 s for the entry to appear.
        waitUntil(timeoutMillis = 10_000) { state.entries.isNotEmpty() }
        val entry = state.entries.single()
        // Holds the bucket, the region, the endpoint and the path-style flag (true) exactly as
        // they were entered.
        assertEquals(S3DriveExtras("files", "us-east-1", "http://127.0.0.1:$port", "", true), entry.network.extras.s3)

        runBlocking {
            state.connectEntry(entry)
            // Waits up to 20 s for the connect to finish.
            withTimeout(20_000) { while (state.connectedEntries.none { it.id == entry.id }) delay(50) }
            val storage = entry.network
            val bytes = "hello ü".toByteArray()
            storage.createFolder("/inbox").getOrThrow()
            storage.upload("/inbox/a b ü.txt", bytes.inputStream()).getOrThrow()
            storage.upload("/top.txt", "top".byteInputStream()).getOrThrow()
            // "inbox" is listed as a folder next to the file, in this order.
            assertEquals(listOf("inbox" to true, "top.txt" to false), storage.getList("/").getOrThrow().map { it.name to it.isDirectory })
            // A key with spaces and a non-ASCII letter comes back unchanged as a path.
            assertEquals(listOf("/inbox/a b ü.txt"), storage.getList("/inbox").getOrThrow().map { it.path })
            storage.rename("/inbox/a b ü.txt", "/inbox/c.txt").getOrThrow()
            val out = ByteArrayOutputStream()
            storage.download("/inbox/c.txt", out).getOrThrow()
            assertContentEquals(bytes, out.toByteArray())
            // "hello ü" is 8 bytes in UTF-8, because ü takes two, so the size must be 8.
            assertEquals(bytes.size.toLong(), storage.getFile("/inbox/c.txt").getOrThrow()?.size)
            // A missing object is a success holding null, not a failure.
            assertNull(storage.getFile("/missing").getOrThrow())
            // A new empty folder is found at once (FileState reads a made folder back this way).
            storage.createFolder("/empty").getOrThrow()
            assertEquals(true, storage.getFile("/empty").getOrThrow()?.isDirectory)
            storage.delete("/empty").getOrThrow()
            // A folder renames with everything in it; a deleted folder takes its objects along.
            storage.rename("/inbox", "/made").getOrThrow()
            assertEquals(true, storage.getFile("/made").getOrThrow()?.isDirectory)
            storage.delete("/made").getOrThrow()
            // After the renames and deletes, the bucket must hold only `top.txt`: no objects of
            // the moved, emptied or deleted folders may remain.
            assertEquals(listOf("top.txt"), blobStore.list("files").map { it.name })

            // The copy differs only in its password, so the failure comes from the proxy rejecting
            // the signature.
            assertTrue(entry.network.copy(password = "wrong").testConnection("/").isFailure)
        }
    }
}
