// Test-side client of the stand-ins: starts them once per JVM and plays the PC through their /pc/ control routes.
package ba.izeta.autoregsms

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object PcControl {
    const val CENTRAL = "sms.agency.example"
    const val CLOUDFLARE = "autoregsms-cloudflare-dev.workers.example"

    /**
     * Becomes true once ensure has found or started the servers, so later calls skip the socket
     * probe. It is only read and written inside the synchronized ensure.
     */
    private var started = false

    /**
     * Reads the host from the standins.address property, with a loopback default.
     */
    private val address: String get() = System.getProperty("standins.address", "127.0.0.1")

    /**
     * Returns true when a TCP connect to port 443 succeeds within 500 ms. Any exception counts as
     * not listening.
     */
    private fun listening(): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress(address, 443), 500) } }.isSuccess

    /** Starts the stand-ins as a child process unless something already listens on <address>:443. */
    @Synchronized
    fun ensure() {
        if (started) return
        if (!listening()) {
            // The child process gets its key store from standins.keystore, falling back to the JVM
            // trust store path.
            val keystore = System.getProperty("standins.keystore") ?: System.getProperty("javax.net.ssl.trustStore")
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs the server's main class with this JVM's java binary and class path. Output and
            // errors go to one log per address in the temp folder.
            val process = ProcessBuilder(
                java, "-cp", System.getProperty("java.class.path"),
                "-Dstandins.address=$address", "-Dstandins.keystore=$keystore",
                "ba.izeta.autoregsms.stubs.StandInsKt",
            ).redirectErrorStream(true)
                .redirectOutput(File(System.getProperty("java.io.tmpdir"), "autoregsms-standins-$address.log"))
                .start()
            // Destroys the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val deadline = System.currentTimeMillis() + 30_000
            while (!listening()) {
                // Probes every 100 ms. It fails when the child exits early, or when 30 seconds
                // pass without the port opening.
                check(process.isAlive && System.currentTimeMillis() < deadline) { "Stand-ins did not start on $address" }
                Thread.sleep(100)
            }
        }
        started = true
    }

    fun post(path: String, body: JSONObject, host: String = CENTRAL): JSONObject = call("POST", path, body, host)

    fun get(path: String, host: String = CENTRAL): JSONObject = call("GET", path, null, host)

    private fun call(method: String, path: String, body: JSONObject?, host: String): JSONObject {
        ensure()
        val connection = URL("https://$host$path").openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null, hence the empty
            // fallback. That text goes into the failure message.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            check(code in 200..299) { "$method https://$host$path: HTTP $code $text" }
            // A successful reply must be a JSON object. An empty body or one that is not an object
            // throws here.
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }
}
