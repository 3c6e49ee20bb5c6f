// Stand-in for the PC's LAN service: UDP discovery on 8768 and signed HTTPS /local/... on 8766.
package ba.izeta.autoregsms.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

object Lan {
    const val PORT = 8766
    const val DISCOVERY_PORT = 8768

    fun mac(secret: String, text: String): String {
        val key = secret.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return hex(mac.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    private fun same(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    fun start(address: String, tls: SSLContext) {
        val server = HttpsServer.create(InetSocketAddress(address, PORT), 50)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> serve(exchange, ::route) }
        server.start()
        val socket = DatagramSocket(InetSocketAddress(address, DISCOVERY_PORT))
        thread(isDaemon = true, name = "discovery") {
            val buffer = ByteArray(2048)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                val reply = runCatching { lock.withLock { discover(JSONObject(String(buffer, 0, packet.length, Charsets.UTF_8))) } }.getOrNull()
                    ?: continue
                val bytes = reply.toString().toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
            }
        }
    }

    /** Answers a probe whose proof matches the device's secret for this workstation; null otherwise. */
    private fun discover(probe: JSONObject): JSONObject? {
        val device = State.devices[probe.getString("device_id")]?.takeIf { it.kind == "android" && it.paired && it.revokedAt == 0L } ?: return null
        val agency = State.agency(device.agencyId)
        val nonce = probe.getString("nonce")
        if (probe.getString("windows_id") != agency.windowsId) return null
        if (!same(probe.getString("proof"), mac(device.secret, "${agency.windowsId}|${device.id}|$nonce"))) return null
        return JSONObject().put("nonce", nonce).put("windows_id", agency.windowsId).put("port", PORT)
            .put("proof", mac(device.secret, "reply|$nonce|$PORT"))
    }

    /** The device whose signature over method, path, time, nonce and body hash verifies; 401 otherwise. */
    private fun signer(call: Call): Device {
        val device = State.devices[call.header("X-AR-Device").orEmpty()]?.takeIf { it.kind == "android" && it.paired && it.revokedAt == 0L }
            ?: fail(401, "unknown_device")
        val time = call.header("X-AR-Time")?.toLongOrNull() ?: fail(401, "time")
        val nonce = call.header("X-AR-Nonce").orEmpty()
        if (Math.abs(nowSeconds() - time) > 300 || nonce.isEmpty()) fail(401, "time")
        val expected = mac(device.secret, listOf(call.method, call.path, time.toString(), nonce, sha256(call.raw)).joinToString("\n"))
        if (!same(call.header("X-AR-Signature").orEmpty(), expected)) fail(401, "signature")
        if (!State.nonces.add(nonce)) fail(401, "nonce_reused")
        return device
    }

    private fun route(call: Call): JSONObject {
        val device = signer(call)
        val agency = State.agency(device.agencyId)
        fun job(id: String) = State.jobs[id]?.takeIf { it.agencyId == agency.id } ?: fail(404, "unknown_job")
        return when ("${call.method} ${call.path}") {
            "GET /local/ping" -> JSONObject().put("ok", true)
            "GET /local/inbox" -> JSONObject().put("jobs", JSONArray(State.jobs.values
                .filter { it.agencyId == agency.id && State.available(it) && device.id !in it.lanReceipts }
                .map {
                    JSONObject().put("global_id", it.id).put("full_name", it.payload.getString("name"))
                        .put("phone", it.payload.getString("phone")).put("expiry", it.payload.getString("registration_expiry"))
                        .put("message", it.payload.getString("message")).put("reason_code", it.payload.getString("reminder_kind"))
                        .put("client_ref", it.payload.getString("client_ref"))
                }))
            "POST /local/receipt" -> {
                val ids = call.body().getJSONArray("ids")
                for (i in 0 until ids.length()) {
                    val job = job(ids.getString(i))
                    job.lanReceipts += device.id
                    if (job.receipts.putIfAbsent(device.id, Instant.now().toString()) == null) {
                        if (job.status == "pending") job.status = "received"
                        State.touch(job)
                    }
                }
                JSONObject().put("received", ids)
            }
            "POST /local/claim" -> State.claim(job(call.body().getString("global_id")), device, null)
            "POST /local/result" -> call.body().let { State.report(job(it.getString("global_id")), device, it, "lan") }
            "GET /local/reviews" -> {
                val reviews = agency.reviews ?: JSONObject().put("settings", JSONObject().put("enabled", false).put("time", "15:00"))
                    .put("rows", JSONArray()).put("date", java.time.LocalDate.now().toString())
                JSONObject().put("settings", reviews.getJSONObject("settings")).put("rows", reviews.getJSONArray("rows"))
                    .put("date", reviews.getString("date"))
            }
            "POST /local/reviews/decide" -> State.decide(agency, call.body())
            else -> fail(404, "not_found")
        }
    }
}
