/*
 * Translates the app's `/v1/...` requests into calls to a Cloudflare worker's `/api/...`
 * endpoints. `call` dispatches on the route. Some routes get fixed replies built locally, and
 * others are forwarded through InternetTransport and reshaped into the app's format. Replies for
 * me, preferences, branding, inbox and PC status are cached in this object with per-entry
 * timestamps, and `invalidate` zeroes those timestamps to force refetches. `pair` and
 * `migrateTestIdentity` write the device configuration into the "autoreg" preferences, and
 * `context` must be assigned before `call` touches preferences or notifications.
 */
package ba.izeta.autoregsms

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

object CloudflareProtocol {
    /**
     * `pair` rejects any QR code whose url differs from this value.
     */
    const val BASE = "https://autoregsms-cloudflare-dev.workers.example"

    /**
     * Must be set before `call` reaches `store()` or the notification cancel; otherwise an
     * UninitializedPropertyAccessException is thrown.
     */
    lateinit var context: Context

    /**
     * Reads the same "autoreg" file as `prefs`, but through the global `context` instead of a
     * caller-supplied one.
     */
    private fun store(): SharedPreferences =
        context.getSharedPreferences("autoreg", Context.MODE_PRIVATE)

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("autoreg", Context.MODE_PRIVATE)

    // The PC counts as online when a non-revoked Windows device reported in within the last 2100 seconds.
    @Synchronized fun pcStatus(c: Context): String {
        // Results are reused for 60 seconds; `invalidate` sets pcTime to 0, which bypasses this
        // check.
        if (pcTime > 0L && System.currentTimeMillis() - pcTime < 60_000) return pcCache
        // A missing configuration returns "offline" without caching it; a failing device request
        // on the next line throws and leaves the cache untouched.
        val config = runCatching { CentralApi.config(c) }.getOrNull() ?: return "offline"
        val devices = JSONObject(InternetTransport.call(BASE, "/api/devices", config.getString("token"), null)).getJSONArray("devices")
        // `last_seen` is compared in epoch seconds, while the cache timestamps are in
        // milliseconds.
        val now = System.currentTimeMillis() / 1000
        pcTime = System.currentTimeMillis()
        pcCache = if ((0 until devices.length()).any { index ->
                val device = devices.getJSONObject(index)
                // For example, last_seen = now − 2100 counts as online, while now − 2101 does not.
                device.optString("kind") == "windows" && device.isNull("revoked_at") && device.optLong("last_seen", 0L) > 0L && now - device.optLong("last_seen") <= 2100L
            }) "online" else "offline"
        return pcCache
    }

    fun pair(c: Context, qr: JSONObject) {
        // All three fields must match, otherwise this throws before any network call.
        if (qr.optString("type") != "autoregsms-cloudflare-pair" || qr.optString("url") != BASE || qr.optString("kind") != "sender") throw IllegalArgumentException("Potreban je Cloudflare QR za telefon.")
        // Reuse the existing installation credential when one is available.
        val existing = runCatching { CentralApi.config(c).getString("token") }.getOrDefault("")
        // Without a stored configuration, an empty credential is sent.
        val response = JSONObject(InternetTransport.call(BASE, "/api/pair", existing, JSONObject().put("token", qr.getString("token")).put("name", DeviceName.read(c)).toString()))
        val device = response.getString("id")
        // The server response is extended in place, so its fields become the stored config.
        val config = response.put("device_id", device).put("paired", true).put("kind", "android")
        // `commit` is synchronous; `check` throws IllegalStateException if the write fails, before
        // caches are reset or push registration runs.
        check(prefs(c).edit().putString("central_config_$device", config.toString()).putString("central_device", device).putBoolean("central_logged_out", false).putBoolean("central_background_receive", true).putString("transport_mode", "internet").commit())
        // Drops cached data that belonged to any previous identity.
        invalidate()
        CloudflarePushService.register(c)
    }

    private var inboxCache = JSONArray()
    private var meCache = JSONObject()
    private var preferenceCache = JSONObject()
    private var brandingCache = JSONObject()
    private var pcCache = "unknown"
    /**
     * A zero timestamp means the matching cache must be refetched on next use.
     */
    private var inboxTime = 0L
    private var meTime = 0L
    private var preferenceTime = 0L
    private var brandingTime = 0L
    private var heartbeatTime = 0L
    private var pcTime = 0L

    /**
     * `heartbeatTime` is not reset here, so heartbeat throttling survives invalidation.
     */
    @Synchronized fun invalidate() { inboxTime = 0L; meTime = 0L; preferenceTime = 0L; brandingTime = 0L; pcTime = 0L }

    fun migrateTestIdentity(c: Context) {
        val preferences = prefs(c)
        if (preferences.getBoolean("cf_test_identity_migration_done", false)) return
        // The flag is committed first, so the migration runs at most once even when the old values
        // are incomplete.
        preferences.edit().putBoolean("cf_test_identity_migration_done", true).commit()
        // Old credentials are imported only if the user is not logged out and no device is
        // configured; otherwise they are just deleted.
        if (!preferences.getBoolean("central_logged_out", false) && preferences.getString("central_device", "")!!.isBlank()) {
            val old = c.getSharedPreferences("cloudflare", Context.MODE_PRIVATE)
            // If any of the three old values is missing, the function returns and leaves the old
            // preferences in place.
            val token = old.getString("token", null) ?: return
            val device = old.getString("device", null) ?: return
            val agency = old.getString("agency", null) ?: return
            // Unlike `pair`, this config also carries `agency_id` and `url`.
            val config = JSONObject().put("token", token).put("device_id", device).put("agency_id", agency).put("paired", true).put("kind", "android").put("url", BASE)
            preferences.edit().putString("central_config_$device", config.toString()).putString("central_device", device).putBoolean("central_logged_out", false).putBoolean("central_background_receive", true).putString("transport_mode", "internet").commit()
            old.edit().remove("token").remove("device").remove("agency").apply()
        } else c.getSharedPreferences("cloudflare", Context.MODE_PRIVATE).edit().remove("token").remove("device").remove("agency").apply()
    }

    private fun callApi(token: String, open: (URL) -> HttpURLConnection, log: (String) -> Unit, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(InternetTransport.call(BASE, path, token, body?.toString(), open = open, log = log))

    private fun callMe(token: String, open: (URL) -> HttpURLConnection, log: (String) -> Unit): JSONObject {
        // Refreshes at most once per 60 seconds; a copy is returned so that callers adding fields
        // don't alter the cache.
        if (System.currentTimeMillis() - meTime > 60_000 || meTime == 0L) { meCache = callApi(token, open, log, "/api/me"); meTime = System.currentTimeMillis() }
        return JSONObject(meCache.toString())
    }

    private fun callPreferences(token: String, open: (URL) -> HttpURLConnection, log: (String) -> Unit): JSONObject {
        // 15-minute lifetime; the side effects below run only when the cache is refreshed.
        if (preferenceTime == 0L || System.currentTimeMillis() - preferenceTime > 15 * 60_000) {
            preferenceCache = callApi(token, open, log, "/api/agency/preferences"); preferenceTime = System.currentTimeMillis()
            val modules = preferenceCache.optJSONObject("modules") ?: JSONObject()
            // A missing modules object or flag is stored as false.
            store().edit().putBoolean(CentralApi.SCANNER_ENABLED_KEY, modules.optBoolean("renewals", false)).putBoolean("server_review_enabled", modules.optBoolean("registration_review", false)).apply()
            if (!modules.optBoolean("renewals", false))
                // Cancels notification id 901 whenever renewals are disabled.
                context.getSystemService(NotificationManager::class.java).cancel(901)
        }
        return JSONObject(preferenceCache.toString())
    }

    @Synchronized fun call(path: String, credential: String, body: String?, open: (URL) -> HttpURLConnection, log: (String) -> Unit): String {
        // The query string is ignored for dispatch; a non-JSON body throws JSONException here.
        val route = path.substringBefore('?'); val input = if (body != null) JSONObject(body) else JSONObject()
        // The second `callMe` normally hits the cache, and `id` is copied into `device_id`.
        if (route == "/v1/me") return callMe(credential, open, log).put("device_id", callMe(credential, open, log).getString("id")).put("kind", "android").put("paired", true).toString()
        if (route == "/v1/heartbeat") {
            val preferences = store(); val firebase = preferences.getString("cf_fcm_token", null)
            // Sends a heartbeat at most every 120 seconds, unless `cf_fcm_dirty` is set.
            if (heartbeatTime == 0L || System.currentTimeMillis() - heartbeatTime > 120_000 || preferences.getBoolean("cf_fcm_dirty", false)) {
                callApi(credential, open, log, "/api/heartbeat", JSONObject().apply { if (firebase != null) put("fcm_token", firebase) })
                // The dirty flag is cleared only after the heartbeat request succeeds, because a
                // failure throws before this line.
                heartbeatTime = System.currentTimeMillis(); preferences.edit().putBoolean("cf_fcm_dirty", false).apply()
            }
            val me = callMe(credential, open, log)
            // `expires_in` is fixed at 90 and `confirmed_at` is the phone's own clock.
            return JSONObject().put("status", "connected").put("kind", "android").put("device_id", me.getString("id")).put("agency_id", me.getString("agency_id")).put("expires_in", 90).put("confirmed_at", Instant.now().toString()).toString()
        }
        if (route == "/v1/me/name") return JSONObject().put("name", DeviceName.read(context)).toString()
        if (route == "/v1/agency/language") return callPreferences(credential, open, log).toString()
        if (route == "/v1/agency/branding") {
            if (brandingTime == 0L || System.currentTimeMillis() - brandingTime > 15 * 60_000) { brandingCache = callApi(credential, open, log, "/api/agency/branding"); brandingTime = System.currentTimeMillis() }
            // If the query's version equals the cached one, e.g. `?version=7` against "7", only a
            // minimal `unchanged` reply is sent.
            return if (path.substringAfter("version=", "") == brandingCache.optString("version")) JSONObject().put("agency_id", brandingCache.getString("agency_id")).put("version", brandingCache.getString("version")).put("unchanged", true).toString() else brandingCache.toString()
        }
        // Workstation routes get fixed empty answers without any network call.
        if (route == "/v1/workstation/keys") return JSONObject().put("keys", JSONArray()).toString()
        if (route == "/v1/workstation/state") return JSONObject().put("available", false).toString()
        if (route == "/v1/scanner/request") return JSONObject().put("enabled", callPreferences(credential, open, log).optJSONObject("modules")?.optBoolean("renewals", false) ?: false).put("requested", false).toString()
        // Long-poll routes fail with status 404.
        if (route == "/v1/job-changes" || route == "/v1/inbox/wait") throw InternetFailure("cloudflare_push", "Cloudflare koristi push prijem.", 404)
        if (route == "/v1/inbox" || route == "/v1/jobs") {
            // The inbox is rebuilt from scratch at most once per 60 seconds.
            if (System.currentTimeMillis() - inboxTime > 60_000 || inboxTime == 0L) {
                val jobs = JSONArray()
                val batches = callApi(credential, open, log, "/api/batches").getJSONArray("results")
                for (batchIndex in 0 until batches.length()) {
                    val batch = batches.getJSONObject(batchIndex); val batchId = batch.getString("id")
                    val claim = try {
                        callApi(credential, open, log, "/api/batches/$batchId/claim", JSONObject())
                    } catch (error: InternetFailure) {
                        // A 409 on claim skips that batch; any other failure aborts the whole
                        // rebuild and keeps the old cache and timestamp.
                        if (error.status == 409) continue
                        throw error
                    }
                    val messages = claim.getJSONArray("messages")
                    for (messageIndex in 0 until messages.length()) {
                        val message = messages.getJSONObject(messageIndex); val jobId = message.getString("id")
                        // Unparseable metadata falls back to an empty object, so every default
                        // below applies.
                        val extra = runCatching { JSONObject(message.optString("metadata", "{}")) }.getOrElse { JSONObject() }
                        val payload = JSONObject().put("name", extra.optString("name", "Klijent"))
                            .put("phone", message.getString("phone")).put("message", message.getString("text"))
                            .put("registration_expiry", extra.optString("expiry", ""))
                            .put("reminder_kind", extra.optString("reason", "registration"))
                            .put("client_ref", jobId).put("independent_phones", false)
                        // Lowercase hex SHA-256 of the payload's JSON text.
                        val hash = MessageDigest.getInstance("SHA-256").digest(payload.toString().toByteArray()).joinToString("") { "%02x".format(it) }
                        // Maps "pending" and "downloaded" to "received", and "error" to
                        // "cancelled" or "failed"; other statuses pass through unchanged.
                        val status = when (message.getString("status")) { "pending","downloaded" -> "received"; "error" -> if (message.optString("error_code") == "cancelled") "cancelled" else "failed"; else -> message.getString("status") }
                        jobs.put(JSONObject().put("id", jobId).put("payload", payload).put("payload_hash", hash)
                            .put("status", status).put("valid_until", Instant.ofEpochSecond(batch.getLong("created_at") + 604_800).toString())
                            .put("received_at", Instant.now().toString()).put("sent_at", if (status == "sent") Instant.ofEpochSecond(message.getLong("updated_at")).toString() else JSONObject.NULL)
                            .put("delivery_status", message.opt("delivery_status")).put("error", message.optString("error_code", "")))
                        // Records the batch and demo flag for the claim step; a missing `demo`
                        // field counts as demo.
                        store().edit().putString("cf_job_$jobId", JSONObject().put("batch", batchId).put("demo", batch.optInt("demo", 1) != 0).toString()).apply()
                    }
                }
                inboxCache = jobs; inboxTime = System.currentTimeMillis()
            }
            // Takes the `after=` value up to the next `&`, or an empty string when absent.
            val after = if (path.contains("after=")) path.substringAfter("after=").substringBefore('&') else ""
            // Ids are compared as strings, so ordering is lexicographic.
            val selected = (0 until inboxCache.length()).map { inboxCache.getJSONObject(it) }.filter { it.getString("id") > after }.sortedBy { it.getString("id") }
            // Pages of 200: with 250 matches, jobs 0–199 are returned and next_cursor is job 199's
            // id, so the next call returns the remaining 50.
            return JSONObject().put("jobs", JSONArray(selected.take(200))).put("next_cursor", if (selected.size > 200) selected[199].getString("id") else JSONObject.NULL).toString()
        }
        // Receipts are acknowledged locally without contacting the server.
        if (route == "/v1/receipts/batch" || route.matches(Regex("/v1/jobs/[^/]+/receipt"))) return JSONObject().put("ok", true).toString()
        // Any route not handled above throws a 404 failure.
        val jobRoute = Regex("/v1/jobs/([^/]+)/(claim|result|delivery)").matchEntire(route)
            ?: throw InternetFailure("cloudflare_module", "Ovaj modul jos nije povezan s Cloudflare probnim serverom.", 404)
        val job = jobRoute.groupValues[1]; val action = jobRoute.groupValues[2]
        if (action == "claim") {
            // An unknown job reads as "{}", which counts as demo and is refused.
            val state = JSONObject(store().getString("cf_job_$job", "{}")!!)
            if (state.optBoolean("demo", true)) throw InternetFailure("demo", "Testna poruka se ne salje preko SIM kartice.", 409)
            val result = callApi(credential, open, log, "/api/messages/attempt", JSONObject().put("id", job))
            // Resets all caches so the inbox reflects the attempt.
            invalidate()
            return result.toString()
        }
        if (action == "delivery") { callApi(credential, open, log, "/api/messages/delivery", input.put("id", job)); return "{}" }
        // "failed" is renamed "error"; a body without `status` throws JSONException.
        val status = if (input.getString("status") == "failed") "error" else input.getString("status")
        // The single result is sent as a one-element receipts batch.
        callApi(credential, open, log, "/api/receipts", JSONObject().put("receipts", JSONArray().put(JSONObject().put("id", job).put("status", status).put("claim_id", input.optString("claim_id")))))
        invalidate()
        return "{}"
    }
}
