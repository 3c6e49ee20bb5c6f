/*
 * Provides SHA-256 hashing, HMAC-SHA256 signing over a fixed request layout, and a certificate
 * check against a pinned fingerprint, all using lowercase hex.
 */
package ba.izeta.autoregsms

import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Hashing, HMAC signing and certificate pinning helpers for local proofs. */
internal object LocalProof {
    fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The secret must be non-empty, even-length hex, or require throws; for example, "ab01"
     * becomes key bytes 0xAB, 0x01.
     */
    fun mac(secret: String, text: String): String {
        require(secret.matches(Regex("(?:[0-9a-fA-F]{2})+")))
        val key = secret.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * Signs method, path, time, nonce and the body's SHA-256 hex, joined by newlines in that
     * order.
     */
    fun signature(
        secret: String,
        method: String,
        path: String,
        time: String,
        nonce: String,
        body: ByteArray,
    ) = mac(secret, listOf(method, path, time, nonce, hash(body)).joinToString("\n"))

    /**
     * Throws if the certificate is outside its validity dates, or if the hex of its hash is not
     * byte-for-byte equal to fingerprint.
     */
    fun pinned(cert: X509Certificate, fingerprint: String) {
        cert.checkValidity()
        require(MessageDigest.isEqual(hash(cert.encoded).toByteArray(), fingerprint.toByteArray())) {
            "Certifikat lokalnog računara nije potvrđen."
        }
    }
}
