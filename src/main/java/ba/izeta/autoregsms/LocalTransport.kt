/*
 * Sends SMS work between the phone and a workstation on the same local network over HTTPS,
 * alongside CentralApi. refreshCredentials fetches per-device credentials from the central server
 * and stores them in shared preferences. call reads those credentials, finds the workstation by a
 * signed UDP broadcast when no host is cached, pins its TLS certificate to the stored fingerprint
 * and signs each request. The cached host and the time of the last successful reply are shared by
 * all calls, and any failure clears the host so the next call broadcasts again. sync, claim and
 * report use call to pull jobs into SmsHistory, claim them and send results back.
 */
package ba.izeta.autoregsms

import android.content.Context
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

object LocalTransport {
    private const val DISCOVERY_PORT = 8768
    private const val LOCAL_PORT = 8766

    /**
     * Cached workstation address; while it is empty, the next call runs discovery.
     */
    @Volatile private var host = ""
    /**
     * Elapsed-realtime of the last successful local reply; zero means there has been none, or
     * publicOnline reset it.
     */
    @Volatile private var localAt = 0L
    private var refreshAt = 0L

    private fun prefs(c: Context) = c.getSharedPreferences("autoreg", Context.MODE_PRIVATE)

    /**
     * The localAt > 0 test matters just after boot: at elapsedRealtime 30_000 with localAt 0, the
     * difference alone would pass the 45-second window.
     */
    fun recent() = SystemClock.elapsedRealtime() - localAt < 45_000 && localAt > 0
    fun publicOnline() { localAt = 0 }

    fun refreshCredentials(c: Context) {
        // Refreshes at most once a minute. refreshAt is set only after the loop finishes, so a
        // thrown request or a failed check lets the next call retry at once.
        if (SystemClock.elapsedRealtime() - refreshAt < 60_000) return
        val cfg = CentralApi.config(c)
        val rows = CentralApi.request(cfg, "/v1/workstation/keys").getJSONArray("keys")
        val device = CentralApi.activeDevice(c)
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            // Only the row for the active device is stored; rows for other devices are skipped.
            if (row.getString("device_id") != device) continue
            val credential = row.getJSONObject("payload")
            require(credential.optString("agency_id") == cfg.getString("agency_id"))
            // windows_id is read with optString on both sides, so a config without it only matches
            // a payload without it.
            require(credential.optString("windows_id") == cfg.optString("windows_id"))
            // commit writes synchronously and returns false on failure, which check turns into an
            // exception.
            check(prefs(c).edit().putString("local_credential_$device", credential.toString()).commit())
        }
        refreshAt = SystemClock.elapsedRealtime()
    }

    private fun credential(c: Context): JSONObject {
        val device = CentralApi.activeDevice(c)
        // Refuses when there is no active device or after logout.
        require(device.isNotBlank() && !CentralApi.loggedOut(c))
        val value = prefs(c).getString("local_credential_$device", null)
            ?: error("Rezervna veza nije pripremljena. Poveži telefon sa serverom.")
        val credential = JSONObject(value)
        // Rechecks the agency against the current config, so a credential stored under another
        // agency is rejected.
        require(credential.getString("agency_id") == CentralApi.config(c).getString("agency_id"))
        return credential
    }

    // Finds the workstation on the local network by UDP broadcast; the reply must carry a valid proof.
    private fun discover(c: Context, credential: JSONObject): String {
        val secret = credential.getString("secret")
        val device = CentralApi.activeDevice(c)
        val windows = credential.getString("windows_id")
        // A fresh nonce ties the reply to this broadcast.
        val nonce = java.util.UUID.randomUUID().toString().replace("-", "")
        val body = JSONObject()
            .put("device_id", device)
            .put("windows_id", windows)
            .put("nonce", nonce)
            .put("proof", LocalProof.mac(secret, "$windows|$device|$nonce"))
            .toString().toByteArray(Charsets.UTF_8)
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = 2_500
            // The target defaults to the limited broadcast address, and the autoregsms.discovery
            // system property can replace it.
            socket.send(DatagramPacket(body, body.size, InetAddress.getByName(System.getProperty("autoregsms.discovery", "255.255.255.255")), DISCOVERY_PORT))
            val buffer = ByteArray(2048)
            val packet = DatagramPacket(buffer, buffer.size)
            // Blocks for at most 2.5 seconds and then throws SocketTimeoutException. Only the
            // first reply is read.
            socket.receive(packet)
            require(packet.address.isSiteLocalAddress || packet.address.isLoopbackAddress)
            val reply = JSONObject(String(buffer, 0, packet.length, Charsets.UTF_8))
            require(reply.getString("nonce") == nonce && reply.getString("windows_id") == windows && reply.getInt("port") == LOCAL_PORT)
            val proof = reply.getString("proof").toByteArray(Charsets.UTF_8)
            val expected = LocalProof.mac(secret, "reply|$nonce|$LOCAL_PORT").toByteArray(Charsets.UTF_8)
            // The reply proof must equal the MAC of reply|nonce|port under the same secret.
            // MessageDigest.isEqual compares the full arrays.
            require(MessageDigest.isEqual(proof, expected))
            return packet.address.hostAddress!!
        }
    }

    /**
     * Sends a GET when body is null and a POST otherwise. The path must begin with /local/ and
     * carry no query. Returns the parsed JSON only on HTTP 200.
     */
    fun call(c: Context, path: String, body: JSONObject? = null): JSONObject {
        require(path.startsWith("/local/") && !path.contains('?'))
        val credential = credential(c)
        val target = host.ifBlank { discover(c, credential).also { host = it } }
        // Also applies to a cached host.
        require(InetAddress.getByName(target).isSiteLocalAddress || InetAddress.getByName(target).isLoopbackAddress)
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) = error("Client certificate not expected")
            // Trust rests only on LocalProof.pinned checking the leaf certificate against the
            // stored fingerprint; no CA issuers are accepted.
            override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) {
                require(chain.isNotEmpty())
                LocalProof.pinned(chain[0], credential.getString("fingerprint"))
            }
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val context = SSLContext.getInstance("TLS").also { it.init(null, arrayOf(trust), null) }
        val connection = URL("https://$target:$LOCAL_PORT$path").openConnection() as HttpsURLConnection
        try {
            connection.sslSocketFactory = context.socketFactory
            // The host is an IP address, so the pinned certificate stands in for the hostname check.
            connection.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, session ->
                runCatching {
                    LocalProof.pinned(session.peerCertificates[0] as X509Certificate, credential.getString("fingerprint"))
                    true
                }.getOrDefault(false)
            }
            // Redirects are not followed, so the signed request never leaves the pinned host.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 3_500
            connection.readTimeout = 7_000
            // A GET is signed over an empty byte array.
            val raw = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
            val method = if (body == null) "GET" else "POST"
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            val nonce = java.util.UUID.randomUUID().toString().replace("-", "")
            connection.requestMethod = method
            connection.setRequestProperty("X-AR-Device", CentralApi.activeDevice(c))
            connection.setRequestProperty("X-AR-Time", timestamp)
            connection.setRequestProperty("X-AR-Nonce", nonce)
            // The signature covers method, path, timestamp, nonce and the exact body bytes, so raw
            // must be the same array that is written below.
            connection.setRequestProperty("X-AR-Signature", LocalProof.signature(credential.getString("secret"), method, path, timestamp, nonce, raw))
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(raw) }
            }
            require(connection.responseCode == 200) { "Lokalni zahtjev nije potvrđen." }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Only a parsed successful reply updates localAt, which is what recent() checks.
            return JSONObject(text).also { localAt = SystemClock.elapsedRealtime() }
        } catch (error: Exception) {
            // Clearing the host forces a new discovery on the next call.
            host = ""
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * True only when the workstation answers and its reply has ok set to true; any failure gives
     * false.
     */
    fun ping(c: Context) = runCatching { call(c, "/local/ping").getBoolean("ok") }.getOrDefault(false)

    /**
     * Synchronized so that only one pull runs at a time. Each page of jobs is merged and then
     * acknowledged through /local/receipt. The loop stops at the first empty inbox, or after 100
     * pages.
     */
    @Synchronized fun sync(c: Context): JSONArray {
        val cfg = CentralApi.config(c)
        var added = 0
        repeat(100) {
            val jobs = call(c, "/local/inbox").getJSONArray("jobs")
            if (jobs.length() == 0) {
                if (added > 0) MobileInbox.notifyReady(c, added)
                return SmsHistory.ready(c)
            }
            // Snapshot taken before merging, used to count global ids that are new to history.
            val before = SmsHistory.rows(c).associateBy { it.optString("global_id") }
            val converted = JSONArray()
            val acknowledged = JSONArray()
            // Starts from the ids already prepared and adds each converted job, so mergeRemote
            // receives the full prepared set.
            val active = SmsHistory.rows(c).filter { it.optString("status") == "prepared" }.map { it.getInt("id") }.toMutableSet()
            for (i in 0 until jobs.length()) {
                val row = jobs.getJSONObject(i)
                val global = row.getString("global_id")
                val id = SmsHistory.centralId(c, cfg.getString("agency_id"), global)
                row.put("id", id).put("central_device", cfg.getString("device_id"))
                    .put("central_agency", cfg.getString("agency_id"))
                    .put("origin", "internet").put("local_backup", true).put("status", "prepared")
                // The hash is computed after every other field is set, so it covers id, status and
                // the other added fields.
                row.put("payload_hash", LocalProof.hash(row.toString().toByteArray(Charsets.UTF_8)))
                converted.put(row); active.add(id); acknowledged.put(global)
                if (before[global] == null) added++
            }
            // Merge comes before the receipt. If merging throws, nothing is acknowledged and the
            // jobs stay in the inbox for the next sync.
            SmsHistory.mergeRemote(c, converted, active, cfg.getString("device_id"))
            call(c, "/local/receipt", JSONObject().put("ids", acknowledged))
        }
        // Reached only when all 100 pages held jobs.
        if (added > 0) MobileInbox.notifyReady(c, added)
        return SmsHistory.ready(c)
    }

    fun claim(c: Context, row: JSONObject): JSONObject {
        val response = call(c, "/local/claim", JSONObject().put("global_id", row.getString("global_id")))
        SmsHistory.centralClaim(c, row.getInt("id"), response.getString("claim_id"))
        return JSONObject().put("claimed", JSONArray().put(row.getInt("id")))
    }

    fun report(c: Context, row: JSONObject, delivery: Boolean) {
        val status = if (delivery) row.optString("delivery_status") else row.getString("status")
        val key = "${row.getString("event_id")}:$status".toByteArray(Charsets.UTF_8)
        // The name-based UUID is stable: the same event_id and status always give the same
        // eventId, so retries and the fallback report one event.
        val eventId = java.util.UUID.nameUUIDFromBytes(key).toString()
        val payload = JSONObject().put("global_id", row.getString("global_id")).put("event_id", eventId)
            .put("status", status).put("sent_at", row.optString("sent_at")).put("error", row.optString("error").take(300))
        try {
            call(c, "/local/result", payload)
        } catch (error: Exception) {
            CentralApi.request(CentralApi.config(c), "/v1/workstation/events", JSONObject().put("id", eventId).put("kind", "offline_sms").put("payload", payload))
        }
    }
}
