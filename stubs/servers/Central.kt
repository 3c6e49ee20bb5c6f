// Stand-in for the AutoRegSMS central server (https://sms.agency.example, /v1/...) and its PC control routes (/pc/...).
package ba.izeta.autoregsms.stubs

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object Central {
    const val URL = "https://sms.agency.example"
    private val deviceToken = Regex("""dev_([0-9a-f-]{36})\.[A-Za-z0-9_-]{32,100}""")
    private val jobRoute = Regex("""/v1/jobs/([0-9a-f-]{36})/(receipt|claim|result|delivery)""")
    private val changed = lock.newCondition()

    fun route(call: Call): JSONObject {
        if (call.path.startsWith("/pc/")) return pc(call)
        if (!call.path.startsWith("/v1/")) fail(404, "not_found")
        if (State.outage) fail(503, "outage")
        val route = "${call.method} ${call.path}"
        when (route) {
            "POST /v1/enroll" -> return enroll(call)
            "POST /v1/pairing/claim" -> return pairingClaim(call)
        }
        val device = State.device(call)
        val agency = State.agency(device.agencyId)
        jobRoute.matchEntire(call.path)?.let { match ->
            if (call.method != "POST") fail(405, "method")
            val job = State.jobs[match.groupValues[1]]?.takeIf { it.agencyId == agency.id } ?: fail(404, "unknown_job")
            return when (match.groupValues[2]) {
                "receipt" -> receipt(job, device, call.body().getString("payload_hash"))
                "claim" -> State.claim(job, device, call.header("Idempotency-Key"))
                else -> State.report(job, device, call.body().also { require(it.has("claim_id")) { "claim_id" } }, "internet")
            }
        }
        return when (route) {
            "GET /v1/me" -> JSONObject().put("kind", device.kind).put("device_id", device.id)
                .put("agency_id", agency.id).put("agency_name", agency.name)
            "POST /v1/me/name" -> {
                device.name = call.body().getString("name").take(100)
                JSONObject().put("device_id", device.id).put("name", device.name)
            }
            "POST /v1/heartbeat" -> {
                device.heartbeats += 1
                device.lastSeen = nowSeconds()
                JSONObject().put("status", "connected").put("kind", device.kind).put("device_id", device.id)
                    .put("agency_id", agency.id).put("expires_in", 90)
                    .put("confirmed_at", OffsetDateTime.now(ZoneOffset.UTC).toString())
            }
            "GET /v1/agency/language" -> language(agency)
            "GET /v1/agency/branding" -> branding(agency, call.query["version"].orEmpty())
            "GET /v1/job-changes" -> if (agency.feed) changes(call, agency, device) else fail(404, "not_found")
            "GET /v1/inbox" -> page(call, State.jobs.values.filter { it.agencyId == agency.id && State.available(it) }, device)
            "GET /v1/jobs" -> page(call, State.jobs.values.filter { it.agencyId == agency.id }, device)
            "GET /v1/inbox/wait" -> wait(call, agency, device)
            "POST /v1/receipts/batch" -> {
                val receipts = call.body().getJSONArray("receipts")
                val received = JSONArray()
                for (i in 0 until receipts.length()) {
                    val item = receipts.getJSONObject(i)
                    val job = State.jobs[item.getString("id")]?.takeIf { it.agencyId == agency.id } ?: fail(404, "unknown_job")
                    receipt(job, device, item.getString("payload_hash"))
                    received.put(job.id)
                }
                JSONObject().put("received", received)
            }
            "GET /v1/workstation/keys" -> {
                val keys = JSONArray()
                State.devices.values.filter { it.agencyId == agency.id && it.kind == "android" && it.paired && it.revokedAt == 0L }.forEach {
                    keys.put(JSONObject().put("device_id", it.id).put("payload", JSONObject().put("agency_id", agency.id)
                        .put("windows_id", agency.windowsId).put("secret", it.secret).put("fingerprint", State.fingerprint)))
                }
                JSONObject().put("keys", keys)
            }
            "GET /v1/workstation/state" -> {
                val reviews = agency.reviews ?: return JSONObject().put("available", false)
                val result = JSONObject().put("available", true).put("revision", agency.reviewRevision)
                if (call.query["after"]?.toLongOrNull() == agency.reviewRevision) result.put("unchanged", true)
                else result.put("unchanged", false).put("payload", JSONObject(reviews.toString()))
            }
            "POST /v1/workstation/events" -> events(call.body(), agency, device)
            "GET /v1/scanner/request" -> JSONObject().put("enabled", agency.modules.optBoolean("renewals"))
                .apply { agency.scannerRequest?.let { put("request", JSONObject().put("id", it)) } }
            "POST /v1/scanner/upload" -> upload(call, agency, device)
            else -> fail(404, "not_found")
        }
    }

    fun language(agency: Agency): JSONObject =
        JSONObject().put("agency_id", agency.id).put("language", agency.language).put("modules", agency.modules)

    fun branding(agency: Agency, version: String): JSONObject {
        val result = JSONObject().put("agency_id", agency.id).put("version", agency.logoVersion)
        return if (version == agency.logoVersion) result.put("unchanged", true) else result.put("file", agency.logo)
    }

    private fun enroll(call: Call): JSONObject {
        val grant = State.take(call.bearer())
        val agency = State.agency(grant.agencyId)
        val device = State.newDevice(agency.id, "android")
        device.paired = true
        device.name = call.body().optString("name").take(100)
        return JSONObject().put("kind", "android").put("device_id", device.id).put("agency_id", agency.id)
            .put("windows_id", agency.windowsId).put("token", device.token).put("paired", true)
    }

    /** The device id of a well-formed dev_ token; 401 when that id is known with another token or revoked. */
    private fun identify(token: String): String {
        val id = deviceToken.matchEntire(token)?.groupValues?.get(1) ?: fail(401, "invalid_token")
        UUID.fromString(id)
        State.devices[id]?.let { if (it.token != token || it.revokedAt > 0) fail(401, "unauthorized") }
        return id
    }

    private fun pairingClaim(call: Call): JSONObject {
        val body = call.body()
        val token = call.bearer()
        val id = identify(token)
        val agency = State.agency(State.take(body.getString("pairing_token")).agencyId)
        val device = State.devices[id] ?: State.newDevice(agency.id, "android", id, token)
        device.agencyId = agency.id
        device.paired = true
        device.name = body.optString("name").take(100)
        return JSONObject().put("device_id", device.id).put("agency_id", agency.id).put("windows_id", agency.windowsId)
            .put("kind", "android").put("paired", true).put("agency_name", agency.name)
    }

    private fun receipt(job: Job, device: Device, hash: String): JSONObject {
        if (hash != job.payloadHash) fail(409, "payload_hash")
        if (job.receipts.putIfAbsent(device.id, Instant.now().toString()) == null) {
            if (job.status == "pending") job.status = "received"
            State.touch(job)
        }
        return JSONObject().put("id", job.id).put("received", true)
    }

    private fun page(call: Call, jobs: List<Job>, device: Device): JSONObject {
        val limit = (call.query["limit"]?.toInt() ?: 200).coerceIn(1, 200)
        val after = call.query["after"].orEmpty()
        val rest = jobs.filter { it.id > after }.sortedBy { it.id }
        val page = rest.take(limit)
        return JSONObject().put("jobs", JSONArray(page.map { State.jobJson(it, device.id) }))
            .put("next_cursor", if (rest.size > limit) page.last().id else JSONObject.NULL)
    }

    private fun changes(call: Call, agency: Agency, device: Device): JSONObject {
        val limit = (call.query["limit"]?.toInt() ?: 200).coerceIn(1, 200)
        val after = call.query.getValue("after").toLong()
        val epoch = call.query["epoch"]
        if ((epoch != null && epoch != agency.epoch) || (epoch == null && after > 0) || after !in 0..agency.revision) fail(409, "epoch")
        val head = call.query["until"]?.toLong()?.also { if (it !in after..agency.revision) fail(409, "until") } ?: agency.revision
        val rest = State.jobs.values.filter { it.agencyId == agency.id && it.revision in (after + 1)..head }.sortedBy { it.revision }
        val page = rest.take(limit)
        val more = rest.size > limit
        return JSONObject().put("agency_id", agency.id).put("device_id", device.id).put("epoch", agency.epoch)
            .put("after", after).put("next_after", if (more) page.last().revision else head).put("head", head)
            .put("has_more", more).put("jobs", JSONArray(page.map { State.jobJson(it, device.id) }))
    }

    /** Answers as soon as there is a change after the given position (or anything unreceived), else after 2 s. */
    private fun wait(call: Call, agency: Agency, device: Device): JSONObject {
        val after = call.query["after"]?.toLongOrNull()?.takeIf { call.query["epoch"] == agency.epoch }
        val deadline = System.currentTimeMillis() + 2_000
        fun ready() = if (after != null) agency.revision > after
            else State.jobs.values.any { it.agencyId == agency.id && State.available(it) && device.id !in it.receipts }
        while (!ready() && System.currentTimeMillis() < deadline) changed.await(100, TimeUnit.MILLISECONDS)
        return JSONObject().put("changed", ready()).put("head", agency.revision)
            .put("ui", JSONObject().put("agency_id", agency.id).put("language", agency.language))
    }

    private fun events(body: JSONObject, agency: Agency, device: Device): JSONObject {
        val id = body.getString("id")
        UUID.fromString(id)
        val payload = body.getJSONObject("payload")
        val outcome = when (body.getString("kind")) {
            "registration" -> State.decide(agency, payload)
            "offline_sms" -> agency.outcomes.getOrPut(id) {
                val job = State.jobs[payload.getString("global_id")]?.takeIf { it.agencyId == agency.id } ?: fail(404, "unknown_job")
                State.report(job, device, payload, "offline_event")
                agency.events.put(JSONObject().put("id", id).put("kind", "offline_sms").put("device_id", device.id).put("payload", payload))
                JSONObject().put("ok", true)
            }
            else -> throw IllegalArgumentException("kind")
        }
        return JSONObject().put("outcome", outcome)
    }

    private fun upload(call: Call, agency: Agency, device: Device): JSONObject {
        val body = call.body()
        val id = body.getString("id")
        require(UUID.fromString(id).toString() == id && id == call.header("Idempotency-Key")) { "id" }
        require(body.getString("name").isNotBlank()) { "name" }
        val known = (0 until agency.uploads.length()).map(agency.uploads::getJSONObject).firstOrNull { it.getString("id") == id }
        if (known == null) {
            val image = Base64.getDecoder().decode(body.getString("image"))
            require(image.size in 1..2_000_000 && image[0] == 0xFF.toByte() && image[1] == 0xD8.toByte()) { "image" }
            agency.uploads.put(JSONObject().put("id", id).put("device_id", device.id).put("name", body.getString("name"))
                .put("bytes", image.size).put("sha256", sha256(image)).put("image", body.getString("image"))
                .put("request", agency.scannerRequest ?: JSONObject.NULL))
            agency.scannerRequest = null
        }
        return JSONObject().put("id", id).put("stored", true)
    }

    private fun expiry(body: JSONObject): String = Instant.now().plusSeconds(body.optLong("seconds", 300)).toString()

    /** The PC's side, played by tests: no authentication. */
    private fun pc(call: Call): JSONObject {
        val body = call.body()
        return when ("${call.method} ${call.path}") {
            "POST /pc/agency" -> {
                val agency = State.agencies[body.optString("agency_id")] ?: Agency(uuid(), body.getString("name"), uuid()).also {
                    State.agencies[it.id] = it
                    State.newDevice(it.id, "windows", it.windowsId).paired = true
                }
                if (body.has("name")) agency.name = body.getString("name")
                if (body.has("language")) agency.language = body.getString("language")
                if (body.has("feed")) agency.feed = body.getBoolean("feed")
                body.optJSONObject("modules")?.let { agency.modules = JSONObject().put("renewals", it.optBoolean("renewals"))
                    .put("registration_review", it.optBoolean("registration_review")) }
                if (body.has("logo")) setLogo(agency, body.getString("logo"))
                JSONObject().put("agency_id", agency.id).put("windows_id", agency.windowsId).put("epoch", agency.epoch)
                    .put("logo_version", agency.logoVersion)
            }
            "POST /pc/pairing-qr" -> {
                val agency = State.agency(body.getString("agency_id"))
                val token = "pair_${uuid()}.${secret()}"
                val expires = expiry(body)
                State.grants[token] = Grant(agency.id, Instant.parse(expires))
                JSONObject().put("type", "autoregsms.bind").put("version", 2).put("url", URL).put("agency_id", agency.id)
                    .put("windows_id", agency.windowsId).put("pairing_token", token).put("agency_name", agency.name)
                    .put("expires_at", expires)
            }
            "POST /pc/invitation" -> {
                val agency = State.agency(body.getString("agency_id"))
                val invitation = "inv_${uuid()}.${secret()}"
                val expires = expiry(body)
                State.grants[invitation] = Grant(agency.id, Instant.parse(expires))
                JSONObject().put("invitation", invitation).put("qr", JSONObject().put("type", "autoregsms.pair").put("version", 1)
                    .put("url", URL).put("invitation", invitation).put("expires_at", expires))
            }
            "POST /pc/connect-qr" -> {
                val agency = State.agency(body.getString("agency_id"))
                JSONObject().put("type", "autoregsms.connect").put("version", 1).put("url", body.optString("url", URL))
                    .put("agency_id", agency.id).put("agency_name", agency.name).put("expires_at", expiry(body))
            }
            "POST /pc/jobs" -> {
                val agency = State.agency(body.getString("agency_id"))
                val items = body.getJSONArray("jobs")
                val ids = JSONArray()
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val payload = JSONObject().put("name", item.getString("name")).put("phone", item.getString("phone"))
                        .put("message", item.getString("message")).put("registration_expiry", item.getString("registration_expiry"))
                        .put("reminder_kind", item.optString("reminder_kind", "registration"))
                        .put("client_ref", item.optString("client_ref")).put("independent_phones", item.optBoolean("independent_phones"))
                    val job = Job(uuid(), agency.id, payload, Instant.now().plusSeconds(item.optLong("valid_seconds", 7 * 86_400)))
                    State.jobs[job.id] = job
                    State.touch(job)
                    ids.put(job.id)
                }
                JSONObject().put("ids", ids)
            }
            "POST /pc/claim" -> {
                val job = State.jobs[body.getString("job_id")] ?: fail(404, "unknown_job")
                val other = State.devices[body.optString("device_id")] ?: State.newDevice(job.agencyId, "android").also { it.name = "Drugi telefon"; it.paired = true }
                State.claim(job, other, null).put("device_id", other.id)
            }
            "POST /pc/revoke" -> {
                val device = State.devices[body.getString("device_id")] ?: fail(404, "unknown_device")
                device.revokedAt = nowSeconds()
                JSONObject().put("device_id", device.id).put("revoked", true)
            }
            "POST /pc/outage" -> {
                State.outage = body.getBoolean("on")
                JSONObject().put("on", State.outage)
            }
            "POST /pc/scanner-request" -> {
                val agency = State.agency(body.getString("agency_id"))
                agency.scannerRequest = uuid()
                JSONObject().put("id", agency.scannerRequest)
            }
            "POST /pc/reviews" -> {
                val agency = State.agency(body.getString("agency_id"))
                val settings = body.getJSONObject("settings")
                val rows = body.getJSONArray("rows")
                for (i in 0 until rows.length()) rows.getJSONObject(i).getInt("client_id")
                agency.reviews = JSONObject().put("enabled", settings.getBoolean("enabled")).put("rows", rows)
                    .put("date", body.getString("date")).put("settings", settings)
                agency.refused.clear()
                val refuse = body.optJSONArray("refuse") ?: JSONArray()
                for (i in 0 until refuse.length()) agency.refused += refuse.getInt(i)
                agency.reviewRevision += 1
                JSONObject().put("revision", agency.reviewRevision)
            }
            "GET /pc/state" -> State.dump(State.agency(call.query["agency_id"]))
            else -> fail(404, "not_found")
        }
    }

    /** Accepts a PNG of at most 512 x 512 (read from its IHDR) as the agency's logo. */
    fun setLogo(agency: Agency, base64: String) {
        val bytes = Base64.getDecoder().decode(base64)
        require(bytes.size > 24 && String(bytes, 1, 3, Charsets.US_ASCII) == "PNG") { "logo is not a PNG" }
        val width = java.nio.ByteBuffer.wrap(bytes, 16, 4).int
        val height = java.nio.ByteBuffer.wrap(bytes, 20, 4).int
        require(width in 1..512 && height in 1..512) { "logo larger than 512 px" }
        agency.logo = base64
        agency.logoVersion = sha256(bytes)
    }
}
