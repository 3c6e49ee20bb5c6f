/*
 * Keeps this phone's link to a central job server and moves SMS jobs between that server and the
 * local SmsHistory store. Pairing (connectBoundQr, enroll, connectAutomaticQr) writes a per-device
 * JSON config under central_config_<id> and marks it active. config() reads that config back, and
 * request() uses it to make authenticated calls through InternetTransport. ping() and sync() try
 * the public server first and switch to LocalTransport on network or gateway errors, while
 * receipt, claim and report post job outcomes for single rows. Shared state is the "autoreg"
 * preferences file plus in-memory throttle timestamps, and config() must run once with a context
 * before request() can disconnect a device on HTTP 401.
 */
package ba.izeta.autoregsms

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Base64

import java.io.File
import java.time.OffsetDateTime
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object CentralApi {
    /**
     * Every key below lives in this one private file; per-device entries append the device id, as
     * in central_config_<id>, central_presentation_<id>, central_feed_<id> and
     * central_reported_name_<id>.
     */
    private const val PREFS_NAME = "autoreg"
    /**
     * Id of the device whose config config() returns by default; an absent value reads as "",
     * which callers treat as not paired.
     */
    private const val ACTIVE_DEVICE_KEY = "central_device"
    /**
     * Set by logout and by a server-side disconnect; while true, config() throws for every device
     * id, so all server calls stop until a new pairing writes false.
     */
    private const val LOGGED_OUT_KEY = "central_logged_out"
    /**
     * Read only by presentation(), which shows nothing while it is true; logout resets it to
     * false.
     */
    private const val PAIRING_IN_PROGRESS_KEY = "central_pairing_in_progress"
    /**
     * Serves two gaps: the minimum time between /v1/jobs history reads, and the wait before the
     * change feed is tried again after a 404 or 405.
     */
    private const val HISTORY_SYNC_INTERVAL_MS = 60_000L
    /**
     * Within this window after a successful sync for the same device, publicSync returns the local
     * ready rows without any network call.
     */
    private const val SYNC_INTERVAL_MS = 1_000L
    /**
     * Public so other code can read the flag; publicPing writes it from the agency's "renewals"
     * module.
     */
    const val SCANNER_ENABLED_KEY = "server_scanner_enabled"

    @Volatile
    private var activeContext: Context? = null

    /**
     * elapsedRealtime of the last successful /v1/jobs history read; paired with historyDevice so
     * switching devices forces a fresh read.
     */
    private var lastHistorySync = 0L

    private var historyDevice = ""

    /**
     * elapsedRealtime of the last successful sync and the device it served; pairing, logout and
     * disconnect reset both so the next sync goes to the server at once.
     */
    private var lastSync = 0L

    private var lastDevice = ""

    /**
     * elapsedRealtime before which publicSync skips the change feed and reads /v1/inbox directly.
     */
    private var nextFeedAttempt = 0L

    /**
     * elapsedRealtime before which reportName does nothing, set after the server reports no name
     * endpoint.
     */
    private var nextNameAttempt = 0L

    /**
     * Ignores its argument and returns true in every case.
     */
    fun enabled(context: Context): Boolean = true

    fun loggedOut(context: Context): Boolean = prefs(context).getBoolean(LOGGED_OUT_KEY, false)

    @Synchronized
    fun logout(context: Context) {
        val scanStore = PendingScanStore(File(context.filesDir, "scanner-outbox"))
        // Runs before ACTIVE_DEVICE_KEY is removed below, because activeDevice() must still name
        // the device whose queued scanner entries are dropped.
        scanStore.load(activeDevice(context)).forEach(scanStore::remove)
        SmsHistory.clearHistory(context, false)
        SmsHistory.clearReceived(context)
        // All preference changes go into one editor so a single commit applies them together.
        // central_config_* entries are kept, so a later connectBoundQr can still offer them to
        // PairingIdentity.choose.
        val editor =
            prefs(context).edit()
                .putBoolean(LOGGED_OUT_KEY, true)
                .putString("transport_mode", "internet")
                .putBoolean("central_background_receive", false)
                .putBoolean(PAIRING_IN_PROGRESS_KEY, false)
                .remove(ACTIVE_DEVICE_KEY)
                .remove("central_agency_name")
                .remove("central_last_success")
                .remove("central_logo_agency")
                .remove("central_logo_version")
                .remove("central_logo_base64")
        // Presentation caches for every device, not just the active one, are collected from the
        // current key set and removed in the same commit.
        prefs(context).all.keys.filter { key ->
            key.startsWith("central_presentation_")
        }.forEach(editor::remove)
        // commit() is synchronous; a false result throws IllegalStateException, and the in-memory
        // throttle is reset only after the logout is on disk.
        check(editor.commit()) { "Odjava nije sačuvana." }
        lastSync = 0L
        lastDevice = ""
    }

    /**
     * Reads the bundled installation-profile.json and normalises its "url" with
     * InternetTransport.base. A missing asset, bad JSON or missing key yields "", which
     * migrateInstallationAddress treats as having no fallback address.
     */
    fun installationUrl(context: Context): String =
        runCatching {
            val text = context.assets.open("installation-profile.json")
                .bufferedReader().use { it.readText() }
            val defaultAddress = JSONObject(text).getString("url")
            InternetTransport.base(defaultAddress)
        }.getOrDefault("")

    /**
     * Returns false when no device is active or its config is not paired. Throws when a scanned QR
     * names another agency, leaving the stored identity untouched. Otherwise returns true only if
     * the installation address was migrated.
     */
    @Synchronized
    fun automaticConnect(context: Context, expectedAgency: String? = null): Boolean {
        if (activeDevice(context).isBlank()) return false
        val paired = config(context).optBoolean("paired")
        if (!paired) return false
        if (
            expectedAgency != null &&
            config(context).getString("agency_id") != expectedAgency
        ) {
            throw InternetFailure(
                "qr_agency",
                "QR pripada drugoj agenciji. Postojeći identitet telefona je sačuvan."
            )
        }
        return migrateInstallationAddress(context)
    }

    @Synchronized
    fun connectBoundQr(context: Context, value: JSONObject) {
        // Cloudflare pairing QR codes are handled by CloudflareProtocol, and here only the sync
        // throttle is reset.
        if (value.optString("type") == "autoregsms-cloudflare-pair") {
            CloudflareProtocol.pair(context, value)
            lastSync = 0L
            lastDevice = ""
            return
        }
        val fallbackUrl = installationUrl(context)
        val candidate = BoundPairingQr.parse(value.toString(), fallbackUrl)
        val agencyId = candidate.getString("agency_id")
        // The chosen identity is saved per agency before the network claim, so scanning the same
        // QR again after a failed claim can reuse it instead of creating a new device.
        val candidateKey = "central_pairing_candidate_$agencyId"
        val currentConfig =
            activeDevice(context).takeIf { it.isNotBlank() }?.let { config(context) }
        // Configs of every stored device are offered to PairingIdentity.choose; entries that are
        // not strings or not valid JSON are skipped by mapNotNull.
        val storedConfigs = prefs(context).all.filterKeys {
            it.startsWith("central_config_")
        }.values.mapNotNull {
            runCatching { JSONObject(it as String) }.getOrNull()
        }
        val savedCandidate =
            prefs(context).getString(candidateKey, null)?.let(::JSONObject)
        // The last argument is a lambda, so a fresh identity from AutomaticEnrollmentProtocol is
        // built only if choose calls it.
        var pairing = PairingIdentity.choose(
            agencyId,
            currentConfig,
            storedConfigs,
            savedCandidate,
            { AutomaticEnrollmentProtocol.identity(fallbackUrl) }
        )
        // An identity that BoundPairingQr.reusable rejects is discarded. If it is the active
        // device, the full server-disconnect path runs; otherwise its history link, config,
        // presentation and saved candidate are removed. A fresh identity then replaces it.
        if (!BoundPairingQr.reusable(pairing)) {
            val staleDevice = pairing.getString("device_id")
            if (activeDevice(context) == staleDevice) {
                disconnectedByServer(context, staleDevice)
            } else {
                SmsHistory.detachDevice(context, staleDevice)
                check(
                    prefs(context).edit()
                        .remove("central_config_$staleDevice")
                        .remove("central_presentation_$staleDevice")
                        .remove(candidateKey)
                        .commit()
                )
            }
            pairing = AutomaticEnrollmentProtocol.identity(fallbackUrl)
        }
        // Persisting the candidate before the claim keeps the retry path above working if the
        // claim or the final commit fails.
        check(
            prefs(context).edit()
                .putString(candidateKey, pairing.toString())
                .commit()
        )

        val newConfig = BoundPairingQr.claim(
            value,
            pairing,
            fallbackUrl,
            DeviceName.read(context)
        )
        val deviceId = newConfig.getString("device_id")
        // One commit stores the config, makes it active, clears the logged-out flag, enables
        // background receive and selects internet transport. If it fails, the saved candidate
        // stays, which is why the message asks for the same QR code again.
        check(
            prefs(context).edit()
                .putString("central_config_$deviceId", newConfig.toString())
                .putString(ACTIVE_DEVICE_KEY, deviceId)
                .remove("central_presentation_$deviceId")
                .remove("central_agency_name")
                .remove("central_last_success")
                .putBoolean(LOGGED_OUT_KEY, false)
                .putBoolean("central_background_receive", true)
                .putString(
                    "transport_mode",
                    "internet"
                )
                .commit()
        ) { "Identitet nije sačuvan. Ponovi isti QR kod." }
        // Clearing the throttles lets the next sync and name report reach the server at once for
        // the new device.
        lastSync = 0L
        lastDevice = ""
        nextNameAttempt = 0L
    }

    /**
     * Any exception, including config() throwing when logged out or unpaired, yields an empty
     * AgencyPresentation. The cached presentation is looked up by the active device id.
     */
    internal fun presentation(context: Context): AgencyPresentation = runCatching {
        // No presentation is shown while pairing is in progress.
        if (
            prefs(context).getBoolean(
                PAIRING_IN_PROGRESS_KEY,
                false
            )
        ) {
            return@runCatching AgencyPresentation()
        }

        val cfg = config(context)

        val cached =
            prefs(context).getString(
                "central_presentation_${cfg.getString("device_id")}",
                null
            )?.let(::JSONObject)

        AgencyPresentation.read(cfg, cached)
    }.getOrElse { AgencyPresentation() }

    /**
     * Long-polls the server for inbox changes. It returns false without a request when the LAN
     * transport was used recently or no device is active, and returns true once the wait call
     * completes.
     */
    fun waitForInbox(context: Context): Boolean {
        if (LocalTransport.recent()) return false
        if (activeDevice(context).isBlank()) return false
        return try {
            val cfg = config(context)
            val cached = prefs(context).getString("central_feed_${cfg.getString("device_id")}", null)
            val state = ChangeFeedProtocol.state(cfg, cached)
            // Resume waiting after the stored feed position, if one is known.
            val suffix =
                if (cached != null && !state.isNull("epoch")) {
                    "?after=${state.getLong("revision")}&epoch=${state.getString("epoch")}"
                } else {
                    ""
                }
            request(cfg, "/v1/inbox/wait$suffix").optJSONObject("ui")?.let { ui ->
                UiLanguage.receive(context, cfg, ui)
            }
            true
        } catch (error: InternetFailure) {
            // 404 or 405 means the server has no wait endpoint, and false lets the caller fall
            // back; other failures propagate.
            if (error.status == 404 || error.status == 405) false else throw error
        }
    }

    @Synchronized
    fun connectAutomaticQr(context: Context, value: JSONObject) {
        val fallbackUrl = installationUrl(context)
        val next = AutomaticConnectionQr.parse(value.toString(), fallbackUrl)
        if (activeDevice(context).isBlank()) {
            throw InternetFailure(
                "qr_upgrade",
                "Za novi telefon koristi novi QR kod sa odobrenog Windows računara."
            )
        }
        val current = config(context)
        val updated = AutomaticConnectionQr.verifyCurrent(
            next,
            current,
            fallbackUrl
        ) { safeMessage ->
            android.util.Log.i("AutoRegSMS-ConnectQR", safeMessage)
        }
        check(
            prefs(context).edit()
                .putString("central_config_${current.getString("device_id")}", updated.toString())
                .commit()
        ) { "Potvrđena adresa nije sačuvana; postojeći identitet ostaje." }
    }

    @Synchronized
    private fun migrateInstallationAddress(context: Context): Boolean {
        val fallbackUrl = installationUrl(context)
        if (fallbackUrl.isBlank() || activeDevice(context).isBlank()) return false
        val current = config(context)
        if (!current.optBoolean("paired")) return false
        val migrated = InstallationAddressProtocol.migrate(
            current,
            fallbackUrl
        ) { message -> android.util.Log.i("AutoRegSMS-Install", message) } ?: return false
        check(
            prefs(context).edit()
                .putString("central_config_${current.getString("device_id")}", migrated.toString())
                .commit()
        ) { "Nova adresa nije sačuvana; postojeći identitet ostaje." }
        return true
    }

    /**
     * Falls back to the installation address whenever config() throws, such as when logged out or
     * with no stored config.
     */
    fun configuredUrl(context: Context): String =
        runCatching {
            config(context).getString("url")
        }.getOrElse {
            installationUrl(context)
        }

    fun activeDevice(context: Context): String =
        prefs(context).getString(ACTIVE_DEVICE_KEY, "").orEmpty()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Does nothing unless deviceId is still the active device, so a 401 for an older config cannot
     * log out a newer pairing.
     */
    private fun disconnectedByServer(context: Context, deviceId: String) {
        if (activeDevice(context) != deviceId) return
        val scanStore = PendingScanStore(File(context.filesDir, "scanner-outbox"))
        // Unlike logout, history is only detached from this device via detachDevice rather than
        // cleared.
        scanStore.load(deviceId).forEach(scanStore::remove)
        SmsHistory.detachDevice(context, deviceId)
        // The agency id is read before the config is removed because it names the pairing
        // candidate key; a missing config parses as "{}" and gives "".
        val oldAgency =
            runCatching {
                JSONObject(prefs(context).getString("central_config_$deviceId", "{}").orEmpty())
                    .optString("agency_id")
            }.getOrDefault("")
        prefs(context).edit()
            .remove(ACTIVE_DEVICE_KEY)
            .remove("central_config_$deviceId")
            .remove("central_presentation_$deviceId")
            .remove("central_pairing_candidate_$oldAgency")
            .putBoolean(LOGGED_OUT_KEY, true)
            .putBoolean("central_background_receive", false)
            .commit()
        // Stops the background receive service along with clearing background receive in
        // preferences.
        context.stopService(Intent(context, InboxReceiveService::class.java))
        lastSync = 0L
        lastDevice = ""
    }

    /**
     * Besides reading the config, records the application context for request(). It throws
     * InternetFailure when logged out, even for an explicit deviceId, and IllegalStateException
     * when no config is stored under the resolved id.
     */
    internal fun config(context: Context, deviceId: String? = null): JSONObject {
        activeContext = context.applicationContext
        if (loggedOut(context)) {
            throw InternetFailure("logged_out", "Odjavljen telefon. Skeniraj QR kod za novo povezivanje.")
        }

        // A null deviceId falls back to the active device, and an empty active id looks up the key
        // "central_config_".
        val id =
            deviceId
                ?: prefs(context).getString(ACTIVE_DEVICE_KEY, "").orEmpty()

        val raw =
            prefs(context).getString("central_config_$id", null)
                ?: error("Internet uređaj nije uparen.")

        return JSONObject(raw)
    }

    /**
     * The PC's state for settings: the Cloudflare worker reports its Windows device, while the
     * central server runs on the PC, so a confirmed ping is the answer there.
     */
    fun checkConnection(context: Context): Boolean =
        if (configuredUrl(context) == CloudflareProtocol.BASE) CloudflareProtocol.pcStatus(context) == "online"
        else ping(context).optBoolean("ok")

    /**
     * Public wrapper that normalises an address with InternetTransport.base.
     */
    fun url(value: String): String = InternetTransport.base(value)
    /**
     * UUID.nameUUIDFromBytes gives a deterministic name-based UUID of the UTF-8 bytes, so
     * "abc:receipt" maps to the same key on every retry and the server can drop duplicates.
     */
    private fun key(value: String): String = UUID.nameUUIDFromBytes(value.toByteArray(Charsets.UTF_8)).toString()

    /**
     * Sends one authenticated call using the config's url and token, with an optional JSON body
     * and idempotency key, and parses the reply as JSON.
     */
    internal fun request(
        cfg: JSONObject,
        path: String,
        body: JSONObject? = null,
        idempotency: String? = null,
    ): JSONObject {
        if (!cfg.optBoolean("paired")) {
            throw InternetFailure("qr_required", "Telefon nije povezan. Skeniraj QR kod iz Windows aplikacije.")
        }
        val raw =
            try {
                InternetTransport.call(cfg.getString("url"), path, cfg.getString("token"), body?.toString(), idempotency) { safeMessage ->
                    android.util.Log.i("AutoRegSMS-Pairing", safeMessage)
                }
            } catch (error: InternetFailure) {
                // A 401 on any path except enrollment means the server revoked this phone. If
                // config() has stored a context, the device is disconnected locally before the
                // AuthenticationException is thrown.
                if (error.status == 401 && path != "/v1/enroll") {
                    activeContext?.let { context ->
                        disconnectedByServer(context, cfg.getString("device_id"))
                    }
                    throw AuthenticationException(
                        "Telefon je uklonjen ili je pristup opozvan. " +
                            "Skeniraj novi QR kod."
                    )
                }
                throw error
            }
        // A reply that is not JSON, such as an HTML page from a proxy, becomes an InternetFailure
        // with reason invalid_json.
        return runCatching { JSONObject(raw) }.getOrElse {
            android.util.Log.w("AutoRegSMS-Pairing", "result=failure reason=invalid_json")
            throw InternetFailure(
                "invalid_json",
                "Server nije vratio ispravan AutoRegSMS JSON odgovor. Provjeri HTTPS adresu i Cloudflare pravila.",
            )
        }
    }

    /**
     * Pairs by invitation through EnrollmentProtocol and stores the returned config as the active
     * device in one commit.
     */
    fun enroll(
        context: Context,
        address: String,
        invitation: String,
    ) {
        val completed =
            EnrollmentProtocol.enroll(
                address,
                invitation,
                log = { safeMessage -> android.util.Log.i("AutoRegSMS-Pairing", safeMessage) },
                name = DeviceName.read(context),
            )
        val deviceId = completed.getString("device_id")
        if (
            !prefs(context).edit()
                .putString("central_config_$deviceId", completed.toString())
                .putString(ACTIVE_DEVICE_KEY, deviceId)
                .putBoolean(LOGGED_OUT_KEY, false)
                .putString("transport_mode", "internet")
                .commit()
        ) {
            throw InternetFailure(
                "storage",
                "Uparivanje je prihvaćeno, ali podaci nisu sačuvani na telefonu. Provjeri slobodan prostor; za novo uparivanje generiši novu pozivnicu.",
            )
        }
    }

    @Synchronized
    fun ping(context: Context): JSONObject = try {
        publicPing(context).also {
            LocalTransport.publicOnline()
            runCatching { LocalTransport.refreshCredentials(context) }
        }
    } catch (error: InternetFailure) {
        // Only a network failure (no HTTP status) or a 502, 503 or 504 tries the LAN. A successful
        // LAN ping returns a synthetic ok reply tagged local_backup; anything else rethrows.
        if ((error.status == null || error.status in setOf(502, 503, 504)) && LocalTransport.ping(context)) {
            JSONObject()
                .put("ok", true)
                .put("status", "povezano")
                .put("transport", "local_backup")
        } else {
            throw error
        }
    }

    /**
     * Verifies the connection end to end, in order: address migration, heartbeat, identity check,
     * presentation cache, name, language and modules, then branding. Failures in the last three
     * are logged or dropped so the ping still succeeds.
     */
    private fun publicPing(context: Context): JSONObject {
        if (!config(context).optBoolean("paired")) {
            throw InternetFailure("qr_required", "Telefon nije povezan. Skeniraj QR kod iz Windows aplikacije.")
        }
        migrateInstallationAddress(context)
        // Read again after migration, since migration may have rewritten the stored url.
        val cfg = config(context)
        try {
            HeartbeatProtocol.send(cfg, log = { safeMessage ->
                android.util.Log.i("AutoRegSMS-Heartbeat", safeMessage)
            })
        } catch (error: InternetFailure) {
            // A 401 on the heartbeat disconnects the device here directly, matching what request()
            // does for other paths.
            if (error.status == 401) {
                disconnectedByServer(context, cfg.getString("device_id"))
                throw AuthenticationException("Telefon je uklonjen. Skeniraj novi QR kod.")
            }
            // A missing heartbeat endpoint (404) is tolerated.
            if (error.status != 404) throw error
        }
        val me = request(cfg, "/v1/me")
        // Fails with IllegalStateException unless the server confirms this exact Android device
        // and agency, so a token answered for another identity is not accepted.
        check(
            me.getString("kind") == "android" &&
                me.getString("device_id") == cfg.getString("device_id") &&
                me.getString("agency_id") == cfg.getString("agency_id")
        )
        val presentationKey = "central_presentation_${cfg.getString("device_id")}"
        val cachedPresentation =
            prefs(context).getString(presentationKey, null)
                ?.let(::JSONObject)
                ?: JSONObject()
        // Logo data cached for a different agency is dropped so another agency's logo is never
        // shown under this agency's name.
        if (cachedPresentation.optString("agency_id") != cfg.getString("agency_id")) {
            cachedPresentation.remove("logo")
            cachedPresentation.remove("logo_version")
        }
        cachedPresentation
            .put("agency_id", cfg.getString("agency_id"))
            .put("device_id", cfg.getString("device_id"))
            .put("name", me.optString("agency_name"))
            .put("last_success", OffsetDateTime.now().toString())
        // apply() writes asynchronously; syncBranding below reads the same key from the in-memory
        // preferences and so sees this update.
        prefs(context).edit().putString(presentationKey, cachedPresentation.toString()).apply()
        runCatching { reportName(context, cfg) }.onFailure { error ->
            android.util.Log.w("AutoRegSMS-Name", "result=failure exception=${error.javaClass.simpleName}")
        }
        runCatching {
            val language = request(cfg, "/v1/agency/language")
            // The agency's modules switch the scanner and the review on, as on the Cloudflare path.
            language.optJSONObject("modules")?.let { modules ->
                prefs(context).edit()
                    .putBoolean(SCANNER_ENABLED_KEY, modules.optBoolean("renewals", false))
                    .putBoolean("server_review_enabled", modules.optBoolean("registration_review", false))
                    .apply()
            }
            UiLanguage.receive(context, cfg, language)
        }
        runCatching { syncBranding(context, cfg) }.onFailure { reason ->
            android.util.Log.w("AutoRegSMS-Logo", "result=failure exception=${reason.javaClass.simpleName}")
        }
        return JSONObject().put("ok", true).put("status", "povezano").put("device_id", cfg.getString("device_id"))
    }

    /**
     * Downloads the agency logo only when it changed and stores it with its version in the
     * presentation cache.
     */
    private fun syncBranding(context: Context, cfg: JSONObject) {
        val presentationKey = "central_presentation_${cfg.getString("device_id")}"
        val cached =
            JSONObject(prefs(context).getString(presentationKey, "{}")!!)
        val sameAgency = cached.optString("agency_id") == cfg.getString("agency_id")
        // The known version is sent only for the same agency; otherwise "" asks for the full logo.
        val knownVersion = if (sameAgency) cached.optString("logo_version") else ""
        val branding = request(cfg, "/v1/agency/branding?version=$knownVersion")
        // A reply for another agency aborts before anything is stored.
        if (branding.optString("agency_id") != cfg.getString("agency_id")) {
            error("Logo drugog osiguranja")
        }
        if (branding.optBoolean("unchanged")) return
        val file = branding.optString("file")
        val version = branding.optString("version")
        // The reply may still be full when the version matches; if that version and a logo are
        // already cached, nothing is rewritten.
        if (sameAgency && cached.optString("logo_version") == version && cached.has("logo")) return
        // The limit is on base64 characters; 1,400,000 characters decode to at most about
        // 1,050,000 bytes.
        check(file.length <= 1_400_000) { "Logo prevelik" }
        if (file.isNotBlank()) {
            val bytes = Base64.decode(file, Base64.NO_WRAP)
            // The lowercase hex SHA-256 of the decoded bytes must equal the version, so the
            // version doubles as an integrity check.
            val digest =
                java.security.MessageDigest.getInstance("SHA-256")
                    .digest(bytes)
                    .joinToString("") { byte -> "%02x".format(byte) }
            check(digest == version)
            // inJustDecodeBounds reads only the header, so the size check costs no bitmap memory;
            // an undecodable image leaves the width at -1 and fails the 1..512 check.
            val dimensions =
                android.graphics.BitmapFactory.Options()
                    .apply { inJustDecodeBounds = true }
            android.graphics.BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                dimensions,
            )
            check(
                dimensions.outWidth in 1..512 &&
                    dimensions.outHeight in 1..512,
            )
        }
        // A blank file skips the checks and stores an empty logo with its version.
        cached.put("logo_version", version).put("logo", file)
        prefs(context).edit().putString(presentationKey, cached.toString()).apply()
    }

    @Synchronized
    fun reportName(
        context: Context,
        cfg: JSONObject = config(context),
    ) {
        if (SystemClock.elapsedRealtime() < nextNameAttempt) return
        val deviceId = cfg.getString("device_id")
        val name = DeviceName.read(context)
        val key = "central_reported_name_$deviceId"
        // Skips the request when this exact name was already confirmed for this device.
        if (prefs(context).getString(key, null) == name) return
        val response =
            try {
                request(cfg, "/v1/me/name", JSONObject().put("name", name))
            } catch (error: InternetFailure) {
                // A server without the name endpoint is asked again only after 60 seconds.
                if (error.status == 404 || error.status == 405) {
                    nextNameAttempt = SystemClock.elapsedRealtime() + 60_000
                    return
                }
                throw error
            }
        // The name counts as reported only when the reply echoes this device id; otherwise it is
        // sent again next time.
        if (response.optString("device_id") == deviceId) {
            prefs(context).edit().putString(key, name).apply()
        }
    }

    /**
     * Follows cursor pages of up to 200 jobs until next_cursor is null or empty, passing each page
     * to consume before adding it to the result. For example, the first call is "path?limit=200"
     * and the next "path?limit=200&after=c1", so path must not already carry a query.
     */
    private fun pages(
        cfg: JSONObject,
        path: String,
        consume: (JSONArray) -> Unit = {},
    ): JSONArray {
        val result = JSONArray()
        var cursor = ""
        do {
            val suffix =
                if (cursor.isEmpty()) {
                    ""
                } else {
                    "&after=${cursor}"
                }
            val page = request(cfg, "$path?limit=200$suffix")
            val jobs = page.getJSONArray("jobs")
            consume(jobs)
            for (i in 0 until jobs.length()) {
                result.put(jobs.getJSONObject(i))
            }
            cursor =
                if (page.isNull("next_cursor")) {
                    ""
                } else {
                    page.optString("next_cursor")
                }
        } while (cursor.isNotEmpty())
        return result
    }

    @Synchronized
    fun sync(context: Context, includeHistory: Boolean = true): JSONArray = if (LocalTransport.recent()) runCatching { SmsHistory.flush(context) }.let { LocalTransport.sync(context) } else try { publicSync(context, includeHistory) } catch (error: InternetFailure) {
        if (error.status == null || error.status in setOf(502, 503, 504)) LocalTransport.sync(context) else throw error
    }

    /**
     * Pulls jobs from the server into SmsHistory, confirms their receipt, and returns the ready
     * rows. The change feed is preferred; the plain inbox read is used when the feed is
     * unavailable or paused.
     */
    private fun publicSync(context: Context, includeHistory: Boolean): JSONArray {
        // Migration runs first so config() below uses the current address.
        migrateInstallationAddress(context)
        runCatching { SmsHistory.flush(context) }
        val cfg = config(context)
        val deviceId = cfg.getString("device_id")
        val agencyId = cfg.getString("agency_id")
        // For example, with lastSync at 10,000 ms and now 10,500 ms, the 500 ms gap is under
        // 1,000, so local rows are returned without a request.
        if (lastDevice == deviceId && SystemClock.elapsedRealtime() - lastSync < SYNC_INTERVAL_MS) {
            return SmsHistory.ready(context)
        }
        // Local rows of this agency keyed by global_id; if ids repeat, associateBy keeps the last.
        // It is mutable because each merge writes the newest row back.
        val existing = SmsHistory.rows(context).filter { it.optString("central_agency") == agencyId }.associateBy { it.optString("global_id") }.toMutableMap()
        // global holds server ids currently available, ready the local ids to mark ready, and
        // fresh the running count of newly available jobs for notifications.
        val global = mutableSetOf<String>()
        val ready = mutableSetOf<Int>()
        var fresh = 0
        if (SystemClock.elapsedRealtime() >= nextFeedAttempt) {
            val feedKey = "central_feed_$deviceId"
            // The stored checkpoint is parsed from central_feed_<id>; a null entry is handled by
            // ChangeFeedProtocol.state.
            var checkpoint = ChangeFeedProtocol.state(cfg, prefs(context).getString(feedKey, null))
            val feed =
                try {
                    request(cfg, ChangeFeedProtocol.path(checkpoint))
                } catch (error: InternetFailure) {
                    when (error.status) {
                        409 -> {
                            // Checkpoint rejected; restart the feed from its initial state.
                            checkpoint = ChangeFeedProtocol.initial(cfg)
                            request(cfg, ChangeFeedProtocol.path(checkpoint))
                        }

                        404, 405 -> {
                            // No change feed; retry later and read /v1/inbox meanwhile.
                            nextFeedAttempt = SystemClock.elapsedRealtime() + HISTORY_SYNC_INTERVAL_MS
                            // null sends control to the plain inbox read below.
                            null
                        }

                        else -> {
                            throw error
                        }
                    }
                }
            if (feed != null) {
                // The next checkpoint is computed now but stored only after merges and receipts
                // succeed, so a failure replays the same feed window.
                val nextCheckpoint = ChangeFeedProtocol.next(cfg, checkpoint, feed)
                var bootstrap = JSONArray()
                // A snapshot checkpoint, true when the field is absent, rebuilds availability from
                // a full inbox read. Otherwise availability starts from local prepared rows that
                // have not expired.
                if (checkpoint.optBoolean("snapshot", true)) {
                    bootstrap = publicSyncRead(existing, cfg, "/v1/inbox") { remote -> fresh += publicSyncMerge(existing, context, agencyId, deviceId, global, ready, remote, fresh, inbox = true, delta = false) }
                } else {
                    existing.forEach { (globalId, row) ->
                        if (
                            row.optString("status") == "prepared" &&
                            !ChangeFeedProtocol.expiredLocal(row)
                        ) {
                            global += globalId
                            ready += row.getInt("id")
                        }
                    }
                }
                // Server-sourced prepared rows are marked unavailable, through copies, when they
                // have expired locally or when a snapshot did not list them.
                val expiredRows = JSONArray()
                existing.forEach { (globalId, row) ->
                    if (
                        !row.optBoolean("local_backup") &&
                        row.optString("status") == "prepared" &&
                        (
                            ChangeFeedProtocol.expiredLocal(row) ||
                                (
                                    checkpoint.optBoolean("snapshot", true) &&
                                        globalId !in global
                                )
                        )
                    ) {
                        expiredRows.put(JSONObject(row.toString()).put("status", "unavailable"))
                    }
                }
                if (expiredRows.length() > 0) {
                    SmsHistory.mergeRemote(context, expiredRows, ready, deviceId)
                }
                val jobs = feed.getJSONArray("jobs")
                fresh +=
                    publicSyncMerge(
                        existing,
                        context,
                        agencyId,
                        deviceId,
                        global,
                        ready,
                        jobs,
                        fresh,
                        inbox = false,
                        delta = true
                    )
                // Receipts go for the union of the snapshot and the feed, once per job id,
                // skipping independent_phones jobs, jobs already received, and statuses other than
                // pending or received.
                val acknowledgedRows =
                    listOf(bootstrap, feed.getJSONArray("jobs")).flatMap { batch ->
                        (0 until batch.length()).map { index -> batch.getJSONObject(index) }
                    }.distinctBy { job -> job.getString("id") }.filter { job ->
                        val payload = job.getJSONObject("payload")
                        !payload.optBoolean("independent_phones") &&
                            job.isNull("received_at") &&
                            job.optString("status") in setOf("pending", "received")
                    }
                // Each batch gets an idempotency key derived by key(), so a replayed batch maps to
                // the same key.
                ReceiptBatchProtocol.confirm(acknowledgedRows) { batchPath, body, batchIdempotency ->
                    request(cfg, batchPath, body, key(batchIdempotency))
                }
                val storedCheckpoint = nextCheckpoint.toString()
                // The checkpoint is written only when it differs; a failed commit throws so the
                // same window is replayed next time.
                check(
                    prefs(context).getString(feedKey, null) == storedCheckpoint ||
                        prefs(context).edit().putString(feedKey, storedCheckpoint).commit(),
                ) { "Checkpoint not saved" }
                prefs(context).edit()
                    .putString("central_last_success", OffsetDateTime.now().toString())
                    .apply()
                lastDevice = deviceId
                lastSync = SystemClock.elapsedRealtime()
                return SmsHistory.ready(context)
            }
        }
        // Inbox-only path: every inbox page counts as available and is merged with notifications.
        val inbox = publicSyncRead(existing, cfg, "/v1/inbox") { remote -> fresh += publicSyncMerge(existing, context, agencyId, deviceId, global, ready, remote, fresh, inbox = true, delta = false) }
        // Unlike the feed path, every status except cancelled is confirmed here.
        val acknowledgedRows =
            (0 until inbox.length()).map { index -> inbox.getJSONObject(index) }
                .filter { job ->
                    val payload = job.getJSONObject("payload")
                    !payload.optBoolean("independent_phones") &&
                        job.isNull("received_at") &&
                        job.optString("status") != "cancelled"
                }
        ReceiptBatchProtocol.confirm(acknowledgedRows) { batchPath, body, batchIdempotency ->
            request(cfg, batchPath, body, key(batchIdempotency))
        }
        prefs(context).edit().putString("central_last_success", OffsetDateTime.now().toString()).apply()
        lastDevice = deviceId
        lastSync = SystemClock.elapsedRealtime()
        // The full /v1/jobs history is read at most once per minute per device, or at once after a
        // device change, and only when includeHistory is set.
        if (
            includeHistory &&
            (
                historyDevice != deviceId ||
                    lastSync - lastHistorySync >= HISTORY_SYNC_INTERVAL_MS
            )
        ) {
            runCatching {
                // History rows merge without notifying and without changing availability; the
                // returned count is not added to fresh.
                publicSyncRead(existing, cfg, "/v1/jobs") { remote -> publicSyncMerge(existing, context, agencyId, deviceId, global, ready, remote, fresh, inbox = false, delta = false) }
                historyDevice = deviceId
                lastHistorySync = SystemClock.elapsedRealtime()
            }.onFailure { reason ->
                android.util.Log.w("AutoRegSMS-Receiver", "history=deferred exception=${reason.javaClass.simpleName}")
            }
        }
        return SmsHistory.ready(context)
    }

    // Returns the number of newly available rows; notifications report the running total.
    private fun publicSyncMerge(
        existing: MutableMap<String, JSONObject>,
        context: Context,
        agencyId: String,
        deviceId: String,
        global: MutableSet<String>,
        ready: MutableSet<Int>,
        remote: JSONArray,
        freshBefore: Int,
        inbox: Boolean,
        delta: Boolean,
    ): Int {
        var fresh = 0
        val changes = JSONArray()
        for (index in 0 until remote.length()) {
            val remoteRow = remote.getJSONObject(index)
            val remoteId = remoteRow.getString("id")
            // Feed rows set or clear availability through ChangeFeedProtocol.available, inbox rows
            // are always available, and history rows leave global unchanged.
            if (delta) {
                if (ChangeFeedProtocol.available(remoteRow)) {
                    global += remoteId
                } else {
                    global -= remoteId
                }
            } else if (inbox) {
                global += remoteId
            }
            val previous = existing[remoteId]
            // A known row keeps its local id; a new server id gets one from SmsHistory.centralId.
            val internalId =
                previous?.getInt("id") ?: SmsHistory.centralId(context, agencyId, remoteId)
            val row =
                InboxSyncProtocol.convert(
                    remoteRow,
                    agencyId,
                    deviceId,
                    internalId,
                    global.contains(remoteId),
                )
            if (global.contains(remoteId)) ready += internalId else ready -= internalId
            if (InboxSyncProtocol.changed(previous, row)) {
                changes.put(row)
            }
            // Counts only jobs that just became available, new or previously unavailable, and not
            // hidden from the inbox.
            if (
                global.contains(remoteId) &&
                (previous == null || previous.optString("status") == "unavailable") &&
                previous?.optBoolean("inbox_hidden") != true
            ) {
                fresh += 1
            }
            // Writing the converted row back lets later pages and the expiry pass see the latest
            // state.
            existing[remoteId] = row
        }
        if (changes.length() > 0) SmsHistory.mergeRemote(context, changes, ready, deviceId)
        // Notifies with the running total: a first page with 3 new jobs notifies 3, and a second
        // page with 2 more notifies 5.
        if ((inbox || delta) && fresh > 0) MobileInbox.notifyReady(context, freshBefore + fresh)
        return fresh
    }

    /**
     * Reads all pages of path through InboxPageReader, using InboxSyncProtocol anchors for the
     * inbox and every known global id otherwise; each request asks for 200 rows, with "&after="
     * only for a non-blank anchor.
     */
    private fun publicSyncRead(
        existing: Map<String, JSONObject>,
        cfg: JSONObject,
        path: String,
        consume: (JSONArray) -> Unit,
    ): JSONArray {
        val anchors =
            (
                if (path == "/v1/inbox") {
                    InboxSyncProtocol.inboxAnchors(existing)
                } else {
                    existing.keys
                }
            ).toList()
        return InboxPageReader.read(
            anchors,
            { anchor -> request(cfg, "$path?limit=200${if (anchor.isBlank()) "" else "&after=$anchor"}") },
            consume,
        )
    }

    /**
     * Confirms one job's receipt to the server that issued it, using the row's own device config.
     * first throws NoSuchElementException when no row has this id, and config() throws when logged
     * out.
     */
    fun receipt(
        context: Context,
        id: Int,
    ) {
        val row = SmsHistory.rows(context).first { item -> item.getInt("id") == id }
        // A LAN row was already confirmed over /local/receipt when LocalTransport.sync took it.
        if (row.optBoolean("local_backup")) return
        val globalId = row.getString("global_id")
        request(
            config(context, row.getString("central_device")),
            "/v1/jobs/$globalId/receipt",
            JSONObject().put("payload_hash", row.getString("payload_hash")),
            key("$globalId:receipt"),
        )
    }

    /**
     * Claims one job for sending. LAN rows go to LocalTransport. On success the claim id is stored
     * and the reply lists this id; a 409 returns an empty list, and other failures propagate.
     */
    fun claim(
        context: Context,
        id: Int,
    ): JSONObject {
        val row = SmsHistory.rows(context).first { item -> item.getInt("id") == id }
        if (row.optBoolean("local_backup")) return LocalTransport.claim(context, row)
        val globalId = row.getString("global_id")
        return try {
            val response =
                request(
                    config(context, row.getString("central_device")),
                    "/v1/jobs/$globalId/claim",
                    JSONObject().put("confirmed", true),
                    key("$globalId:claim"),
                )
            SmsHistory.centralClaim(context, id, response.getString("claim_id"))
            JSONObject().put("claimed", JSONArray().put(id))
        } catch (error: InternetFailure) {
            if (error.status == 409) JSONObject().put("claimed", JSONArray()) else throw error
        }
    }

    /**
     * Builds a result or delivery report body for a claimed row. The event id hashes
     * "<event_id>:delivery" or "<event_id>:<status>", so event "e7" with status "sent" gives
     * key("e7:sent"), and a later delivery report gets a distinct but stable id.
     */
    internal fun reportPayload(
        row: JSONObject,
        delivery: Boolean,
    ): JSONObject {
        val eventId = row.getString("event_id")
        val status = row.getString("status")
        val body =
            JSONObject()
                .put("claim_id", row.getString("central_claim"))
                .put("event_id", key("$eventId:${if (delivery) "delivery" else status}"))
                .put("status", if (delivery) row.getString("delivery_status") else status)
        // Only result reports carry an error; "unknown" gets a fixed manual-review text, and other
        // statuses send the row's error cut to 300 characters.
        if (!delivery) {
            body.put(
                "error",
                if (status == "unknown") {
                    "Rezultat slanja nije potvrđen; potreban ručni pregled."
                } else {
                    row.optString("error").take(300)
                },
            )
        }
        return body
    }

    /**
     * Posts a result or delivery report for one row, delegating LAN rows to LocalTransport. The
     * body's event id also serves as the idempotency key, so a resent report maps to the same key.
     */
    fun report(
        context: Context,
        row: JSONObject,
        delivery: Boolean,
    ) {
        if (row.optBoolean("local_backup")) {
            LocalTransport.report(context, row, delivery)
            return
        }
        val globalId = row.getString("global_id")
        val body = reportPayload(row, delivery)
        request(
            config(context, row.getString("central_device")),
            "/v1/jobs/$globalId/${if (delivery) "delivery" else "result"}",
            body,
            body.getString("event_id"),
        )
    }
}
