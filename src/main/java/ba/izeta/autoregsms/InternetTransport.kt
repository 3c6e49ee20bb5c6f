/*
 * Sends one JSON request to the configured HTTPS server and turns every failure into an
 * InternetFailure with a reason code and a message for the user. call checks the address with
 * base, and for enrollment the token with invitation, then opens the connection through the
 * injectable open. It returns the body only for 2xx codes; other codes go through http, and thrown
 * exceptions go through network, before being logged and rethrown. Addresses equal to
 * CloudflareProtocol.BASE with /v1/ paths are handed to CloudflareProtocol.call instead.
 */
package ba.izeta.autoregsms

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** One authenticated network call. Success returns the UTF-8 JSON body. */
internal object InternetTransport {
    fun base(value: String): String {
        val trimmed = value.trim().trimEnd('/')
        // A string that URI cannot parse gets the same invalid_url failure as a rejected one.
        val uri = runCatching { URI(trimmed) }.getOrElse { throw InternetFailure("invalid_url", "Neispravna adresa. Unesi HTTPS adresu servera bez putanje, npr. https://sms.agency.example.") }
        // URI reports -1 when no port is given, so only an explicit port outside 1..65535 is
        // rejected.
        val invalid = uri.scheme != "https" || uri.host.isNullOrBlank() || uri.rawUserInfo != null ||
            uri.rawQuery != null || uri.rawFragment != null || !uri.rawPath.isNullOrEmpty() ||
            (uri.port != -1 && uri.port !in 1..65535)
        if (invalid) throw InternetFailure("invalid_url", "Neispravna adresa. Unesi HTTPS adresu servera bez putanje, npr. https://sms.agency.example.")
        return trimmed
    }

    /**
     * Accepts only a trimmed token of 32 to 200 letters, digits, underscores, dots or hyphens;
     * anything else fails with reason invalid_invitation and an empty message.
     */
    fun invitation(value: String): String {
        val result = value.trim()
        if (!result.matches(Regex("""[A-Za-z0-9_.-]{32,200}"""))) throw InternetFailure("invalid_invitation", "")
        return result
    }

    /**
     * Builds the failure for a non-2xx status without throwing it: the reason is http_<code>, the
     * code is kept as status, and 401 gets a separate message during enrollment. The 3xx case
     * exists because call turns redirect following off.
     */
    fun http(code: Int, enroll: Boolean): InternetFailure {
        val text = when (code) {
            400 -> "Server je odbio zahtjev (HTTP 400). Provjeri adresu i kompatibilnost verzije servera."
            401 -> if (enroll) "Android pozivnica je odbijena (HTTP 401): neispravna je, istekla ili već iskorištena. Generiši novu Android pozivnicu na Lenovu." else "Pristup uređaja je odbijen (HTTP 401). Provjeri aktivnu bazu i opoziv uređaja na serveru. Postojeći identitet je sačuvan."
            403 -> "Pristup je zabranjen (HTTP 403). Provjeri omogućenu automatsku registraciju, opoziv uređaja i zaštitu javnog pristupa."
            404 -> "Endpoint nije pronađen (HTTP 404). Provjeri da HTTPS adresa vodi na AutoRegSMS centralni server."
            422 -> "Server nije prihvatio format zahtjeva (HTTP 422). Provjeri verzije Android aplikacije i centralnog servera."
            429 -> "Previše pokušaja (HTTP 429). Sačekaj najmanje minutu prije novog pokušaja."
            in 300..399 -> "Server preusmjerava zahtjev (HTTP $code). Unesi konačnu HTTPS adresu; preusmjeravanje s vjerodajnicama nije dopušteno."
            in 500..599 -> "Centralni server ili Cloudflare nije dostupan (HTTP $code). Provjeri server i tunnel na Lenovu."
            else -> "Centralni server je odbio zahtjev (HTTP $code)."
        }
        return InternetFailure("http_$code", text, code)
    }

    /**
     * Branch order matters: the TLS, DNS, timeout and connect exceptions are all IOException
     * subclasses and would otherwise fall into the generic network case. An InternetFailure from
     * base, invitation or http is returned unchanged, so its reason survives.
     */
    fun network(ex: Exception): InternetFailure = when (ex) {
        is InternetFailure -> ex
        is SSLException -> InternetFailure("tls", "HTTPS/TLS provjera nije uspjela. Provjeri certifikat servera i datum na telefonu. TLS zaštita nije isključena.")
        is UnknownHostException -> InternetFailure("dns", "DNS nije pronašao server. Provjeri internet i adresu sms.agency.example.")
        is SocketTimeoutException -> InternetFailure("timeout", "Isteklo je vrijeme čekanja na mrežu/server (7 s povezivanje, 12 s odgovor). Provjeri vezu prije ponovnog pokušaja.")
        is ConnectException -> InternetFailure("connect", "Veza sa serverom nije uspostavljena. Provjeri dostupnost servera i tunnela.")
        is IOException -> InternetFailure("network", "Mrežna veza je prekinuta. Sačuvani identitet ostaje dostupan za automatski ponovni pokušaj.")
        else -> InternetFailure("unexpected", "Zahtjev nije završen. Pogledaj sigurnu dijagnostiku AutoRegSMS-Pairing.")
    }

    /**
     * A null body means GET and a non-null body means POST with that UTF-8 JSON; the method
     * returns the response text for 2xx and throws an InternetFailure otherwise.
     */
    fun call(
        address: String,
        path: String,
        token: String,
        body: String?,
        idempotency: String? = null,
        open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
        log: (String) -> Unit = {},
    ): String {
        // This branch skips the validation, timeouts and logging below.
        if (
            address.trimEnd('/') == CloudflareProtocol.BASE &&
            path.startsWith("/v1/")
        ) {
            return CloudflareProtocol.call(path, token, body, open, log)
        }
        val started = System.nanoTime()
        val mode = if (path == "/v1/enroll") "enroll" else "api"
        var connection: HttpURLConnection? = null
        // phase names the last step reached and goes into the failure log, separating a connect
        // failure from one during writing or reading.
        var phase = "validate"
        try {
            val endpoint = URL(base(address) + path)
            val credential = if (mode == "enroll") invitation(token) else token
            phase = "connect"
            connection = open(endpoint)
            connection.apply {
                // Redirects are not followed, so a 3xx reaches http instead of sending the
                // Authorization header to another location.
                instanceFollowRedirects = false
                connectTimeout = 7000
                readTimeout = 12000
                setRequestProperty("Authorization", "Bearer $credential")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "AutoRegSMS-Android/1.12")
                idempotency?.let { setRequestProperty("Idempotency-Key", it) }
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) {
                phase = "write"
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            phase = "response"
            val code = connection.responseCode
            // The thrown failure is caught below, so HTTP errors are logged the same way as
            // network errors.
            if (code !in 200..299) throw http(code, mode == "enroll")
            phase = "read"
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
                record(log, mode, body, phase, started, "result=success http=$code")
            }
        } catch (e: Exception) {
            val failure = network(e)
            // Logs mode, method, phase, reason, status and up to four exception class names (for
            // example cause_chain=IOException>SSLException), but not the token or body;
            // 2_500_000_000 ns elapsed logs as elapsed_ms=2500.
            log(
                "operation=$mode method=${if (body == null) "GET" else "POST"} phase=$phase " +
                    "result=failure reason=${failure.reason} http=${failure.status ?: "none"} " +
                    "exception=${e::class.java.simpleName} cause_chain=" +
                    generateSequence<Throwable>(e) { it.cause }.take(4).joinToString(">") { it::class.java.simpleName } +
                    " elapsed_ms=${(System.nanoTime() - started) / 1_000_000}"
            )
            throw failure
        } finally { connection?.disconnect() }
    }

    /**
     * Writes the success line in the same key=value format as the failure log.
     */
    private fun record(log: (String) -> Unit, mode: String, body: String?, phase: String, started: Long, result: String) {
        log(
            "operation=$mode method=${if (body == null) "GET" else "POST"} phase=$phase $result " +
                "elapsed_ms=${(System.nanoTime() - started) / 1_000_000}"
        )
    }
}
