package com.teldalor.service.http.tls

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.File
import java.math.BigInteger
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

/** The peer's certificate is not the one pinned for its device id. */
const val DEVICE_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE = "Device certificate fingerprint mismatch"

/** The peer no longer trusts our certificate for our device id. */
const val SERVER_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE = "Server certificate fingerprint mismatch"

/**
 * Whether this error or one of its causes carries [message].
 */
fun Throwable.containsMessage(message: String): Boolean =
    generateSequence(this) { it.cause }.any { it.message?.contains(message) == true }

/**
 * The upper-case hex SHA-256 of [certificate]'s encoding, bytes joined by `:`.
 */
fun certificateFingerprint(certificate: X509Certificate): String =
    MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString(":") { "%02X".format(it) }

/**
 * This instance's self-signed certificate and key, kept in `device.p12` in [dataDir] and made on
 * first use.
 */
class DeviceCertificate(dataDir: File, commonName: String) {
    private val file = File(dataDir, "device.p12")
    private val password = "teldalor".toCharArray()
    val keyStore: KeyStore = KeyStore.getInstance("PKCS12").apply {
        if (file.isFile) file.inputStream().use { load(it, password) } else {
            load(null, null)
            val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val name = X500Name("CN=$commonName")
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 3650 * 86_400_000L), name, keyPair.public,
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
            val certificate = JcaX509CertificateConverter().getCertificate(holder)
            setKeyEntry(ALIAS, keyPair.private, password, arrayOf(certificate))
            dataDir.mkdirs()
            file.outputStream().use { store(it, password) }
        }
    }
    val certificate: X509Certificate get() = keyStore.getCertificate(ALIAS) as X509Certificate
    val fingerprint: String get() = certificateFingerprint(certificate)

    /** The server side TLS context with this certificate. */
    fun serverContext(): SSLContext = SSLContext.getInstance("TLS").apply {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        init(keyManagers, null, null)
    }

    private companion object {
        const val ALIAS = "device"
    }
}

/**
 * The certificate fingerprints pinned per device id, kept in `trusted_devices.json` in [dataDir].
 */
class TrustedDeviceCertificateStore(dataDir: File) {
    private val file = File(dataDir, "trusted_devices.json")
    private val serializer = MapSerializer(String.serializer(), String.serializer())
    // Set when the file is there but cannot be read, so nothing is written over it.
    private var unreadable = false
    private var pins: Map<String, String> =
        runCatching { Json.decodeFromString(serializer, file.readText()) }.getOrElse { unreadable = file.exists(); emptyMap() }

    fun get(deviceId: String): String? = pins[deviceId]

    @Synchronized
    fun put(deviceId: String, fingerprint: String) = save(pins + (deviceId to fingerprint))

    @Synchronized
    fun remove(deviceId: String) = save(pins - deviceId)

    private fun save(next: Map<String, String>) {
        pins = next
        if (!unreadable) file.writeText(Json.encodeToString(serializer, next))
    }

    /**
     * A client TLS context that accepts only the certificate pinned for [deviceId], or any
     * certificate while none is pinned; [seen] receives the fingerprint the peer showed.
     */
    fun clientContext(deviceId: String, seen: (String) -> Unit): SSLContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(PinningTrustManager { chain ->
            val fingerprint = certificateFingerprint(chain.first())
            seen(fingerprint)
            val pinned = get(deviceId)
            if (pinned != null && pinned != fingerprint) throw CertificateException(DEVICE_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE)
        }), null)
    }
}

/**
 * Trusts a server chain when [check] does not throw; host names are not checked, the pin is.
 */
private class PinningTrustManager(private val check: (Array<X509Certificate>) -> Unit) : X509ExtendedTrustManager() {
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?) = check(chain)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?, socket: Socket?) = check(chain)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?, engine: SSLEngine?) = check(chain)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?) = throw CertificateException()
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?, socket: Socket?) = throw CertificateException()
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?, engine: SSLEngine?) = throw CertificateException()
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
