// Stand-in start: the central server, the Cloudflare dev worker and the PC's LAN service in one process.
package ba.izeta.autoregsms.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.withLock
import org.json.JSONException
import org.json.JSONObject

const val CENTRAL_HOST = "sms.agency.example"
const val CLOUDFLARE_HOST = "autoregsms-cloudflare-dev.workers.example"

/** A refusal with its HTTP status; the handler answers it as {"error": reason}. */
class Refused(val code: Int, val reason: String) : Exception(reason)

fun fail(code: Int, reason: String): Nothing = throw Refused(code, reason)

/** One request: method, path, query, headers and body, read once. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val raw: ByteArray = exchange.requestBody.readBytes()
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun bearer(): String = header("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()

    fun body(): JSONObject = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8))

    fun host(): String = header("Host").orEmpty().substringBefore(':').lowercase()
}

val lock = ReentrantLock()
val random = SecureRandom()

fun uuid(): String = UUID.randomUUID().toString()

fun secret(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

fun sha256(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

fun nowSeconds(): Long = System.currentTimeMillis() / 1000

/** Runs the route under the state lock and writes its JSON answer or refusal. */
fun serve(exchange: HttpExchange, route: (Call) -> JSONObject) {
    val (code, answer) = try {
        val call = Call(exchange)
        lock.withLock { 200 to route(call) }
    } catch (refused: Refused) {
        refused.code to JSONObject().put("error", refused.reason)
    } catch (invalid: JSONException) {
        400 to JSONObject().put("error", "invalid_json: ${invalid.message}")
    } catch (invalid: IllegalArgumentException) {
        422 to JSONObject().put("error", "invalid: ${invalid.message}")
    } catch (error: Exception) {
        error.printStackTrace()
        500 to JSONObject().put("error", error.toString())
    }
    val bytes = answer.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

fun main(args: Array<String>) {
    val address = System.getProperty("standins.address", "127.0.0.1")
    val keystoreFile = System.getProperty("standins.keystore") ?: error("standins.keystore not set")
    val password = "changeit".toCharArray()
    val keystore = KeyStore.getInstance("PKCS12").apply { File(keystoreFile).inputStream().use { load(it, password) } }
    State.fingerprint = sha256(keystore.getCertificate("server").encoded)
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keystore, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }

    Lan.start(address, tls)
    val server = HttpsServer.create(InetSocketAddress(address, 443), 50)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange ->
        serve(exchange) { call ->
            when (call.host()) {
                CENTRAL_HOST -> Central.route(call)
                CLOUDFLARE_HOST -> Cloudflare.route(call)
                else -> fail(404, "unknown_host")
            }
        }
    }
    server.start()
    println("stand-ins listening on $address:443, LAN $address:8766, discovery $address:8768")
}
