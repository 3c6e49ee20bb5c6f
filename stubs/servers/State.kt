// Stand-in state shared by the central server, the Cloudflare dev worker and the PC's LAN service.
package ba.izeta.autoregsms.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class Agency(val id: String, var name: String, val windowsId: String) {
    var language = "bs"
    var feed = true
    var modules = JSONObject().put("renewals", false).put("registration_review", false)
    var logo = ""
    var logoVersion = ""
    val epoch = uuid()
    var revision = 0L
    var scannerRequest: String? = null
    var reviews: JSONObject? = null
    var reviewRevision = 0L
    val refused = mutableSetOf<Int>()
    val events = JSONArray()
    val outcomes = mutableMapOf<String, JSONObject>()
    val uploads = JSONArray()
}

class Device(val id: String, val token: String, var agencyId: String, val kind: String) {
    var name = ""
    var paired = false
    var revokedAt = 0L
    val secret = hex(ByteArray(32).also(random::nextBytes))
    var heartbeats = 0
    var lastSeen = 0L
    var fcmToken = ""
}

class Job(val id: String, val agencyId: String, val payload: JSONObject, val validUntil: Instant) {
    val payloadHash = sha256(payload.toString().toByteArray(Charsets.UTF_8))
    var status = "pending"
    var revision = 0L
    val receipts = linkedMapOf<String, String>()
    val lanReceipts = mutableSetOf<String>()
    var claimDevice: String? = null
    var claimId: String? = null
    var claimKey: String? = null
    var sentAt: String? = null
    var deliveryStatus: String? = null
    var error = ""
    val reports = JSONArray()
    val eventIds = mutableSetOf<String>()
}

class Message(val id: String, val phone: String, val text: String, val metadata: JSONObject) {
    var status = "pending"
    var updatedAt = nowSeconds()
    var deliveryStatus: String? = null
    var errorCode: String? = null
    var attemptDevice: String? = null
    var claimId: String? = null
    val reports = JSONArray()
}

class Batch(val id: String, val agencyId: String, val demo: Boolean, val messages: List<Message>) {
    val createdAt = nowSeconds()
    var claimDevice: String? = null
}

/** A one-time token: pairing QR, enrollment invitation or Cloudflare pair QR. */
class Grant(val agencyId: String, val expires: Instant) {
    var used = false
}

object State {
    var fingerprint = ""
    var outage = false
    val agencies = linkedMapOf<String, Agency>()
    val devices = linkedMapOf<String, Device>()
    val jobs = linkedMapOf<String, Job>()
    val batches = linkedMapOf<String, Batch>()
    val grants = mutableMapOf<String, Grant>()
    val nonces = mutableSetOf<String>()

    fun agency(id: String?): Agency = agencies[id] ?: fail(404, "unknown_agency")

    fun byToken(token: String): Device? = devices.values.firstOrNull { it.token == token && token.isNotEmpty() }

    /** The calling android device, 401 for an unknown, revoked or unpaired token. */
    fun device(call: Call): Device {
        val device = byToken(call.bearer())
        if (device == null || device.revokedAt > 0 || device.kind != "android" || !device.paired) fail(401, "unauthorized")
        return device
    }

    fun newDevice(agencyId: String, kind: String, id: String = uuid(), token: String = "dev_$id.${secret()}"): Device =
        Device(id, token, agencyId, kind).also { devices[id] = it }

    /** Takes a one-time grant: 401 when unknown or expired, 409 when already used. */
    fun take(token: String): Grant {
        val grant = grants[token] ?: fail(401, "unknown_token")
        if (grant.used) fail(409, "token_used")
        if (!grant.expires.isAfter(Instant.now())) fail(401, "token_expired")
        grant.used = true
        return grant
    }

    fun touch(job: Job) {
        val agency = agency(job.agencyId)
        agency.revision += 1
        job.revision = agency.revision
    }

    fun available(job: Job) = job.status in listOf("pending", "received") && job.claimDevice == null &&
        job.validUntil.isAfter(Instant.now())

    /** One claim per job: the first device gets it, a repeat by that device gets the same claim, any other 409. */
    fun claim(job: Job, device: Device, key: String?): JSONObject {
        if (job.claimDevice == null) {
            if (!available(job)) fail(409, "not_available")
            job.claimDevice = device.id
            job.claimId = uuid()
            job.claimKey = key
            job.status = "sending"
            touch(job)
        } else if (job.claimDevice != device.id || (key != null && key != job.claimKey)) {
            fail(409, "claimed")
        }
        return JSONObject().put("id", job.id).put("claim_id", job.claimId).put("status", job.status)
    }

    /** Records a result or delivery report of the claiming device, once per event id. */
    fun report(job: Job, device: Device, body: JSONObject, via: String): JSONObject {
        if (job.claimDevice != device.id) fail(409, "not_claimed_by_device")
        if (body.has("claim_id") && body.getString("claim_id") != job.claimId) fail(409, "wrong_claim")
        val eventId = body.getString("event_id")
        val status = body.getString("status")
        val delivery = status in listOf("delivered", "delivery_failed")
        require(delivery || status in listOf("sent", "failed", "unknown")) { "status $status" }
        if (job.eventIds.add(eventId)) {
            job.reports.put(JSONObject().put("event_id", eventId).put("device_id", device.id).put("via", via)
                .put("kind", if (delivery) "delivery" else "result").put("status", status)
                .put("error", body.optString("error")).put("at", Instant.now().toString()))
            if (delivery) {
                job.deliveryStatus = status
            } else {
                job.status = status
                job.error = body.optString("error")
                if (status == "sent") job.sentAt = Instant.now().toString()
            }
            touch(job)
        }
        return JSONObject().put("id", job.id).put("status", job.status).put("delivery_status", job.deliveryStatus ?: JSONObject.NULL)
    }

    /** Applies a renewal review decision unless the PC refuses it; the outcome is kept per event id. */
    fun decide(agency: Agency, item: JSONObject): JSONObject {
        val eventId = item.getString("event_id")
        agency.outcomes[eventId]?.let { return it }
        val clientId = item.getInt("client_id")
        val rows = agency.reviews?.getJSONArray("rows") ?: JSONArray()
        val row = (0 until rows.length()).map(rows::getJSONObject).firstOrNull { it.getInt("client_id") == clientId }
        val outcome = when {
            row == null -> JSONObject().put("ok", false).put("error", "Klijent nije u pregledu.")
            clientId in agency.refused -> JSONObject().put("ok", false).put("error", "Računar je odbio izmjenu.")
            else -> {
                row.put("status", item.getString("status"))
                for (key in listOf("registered", "new_expiry")) if (item.has(key)) row.put(key, item.getString(key))
                if (item.has("minutes")) row.put("ask_after", java.time.LocalDateTime.now().plusMinutes(item.getLong("minutes")).toString())
                agency.reviewRevision += 1
                JSONObject().put("ok", true)
            }
        }
        agency.outcomes[eventId] = outcome
        agency.events.put(JSONObject().put("id", eventId).put("kind", "registration").put("payload", item).put("outcome", outcome))
        return outcome
    }

    fun jobJson(job: Job, device: String?): JSONObject = JSONObject()
        .put("id", job.id)
        .put("payload", job.payload)
        .put("payload_hash", job.payloadHash)
        .put("status", job.status)
        .put("valid_until", job.validUntil.toString())
        .put("received_at", job.receipts[device] ?: JSONObject.NULL)
        .put("sent_at", job.sentAt ?: JSONObject.NULL)
        .put("delivery_status", job.deliveryStatus ?: JSONObject.NULL)
        .put("error", job.error)
        .put("sync_revision", job.revision)

    /** Everything recorded for one agency, for tests playing the PC. */
    fun dump(agency: Agency): JSONObject {
        val devices = JSONArray()
        this.devices.values.filter { it.agencyId == agency.id }.forEach {
            devices.put(JSONObject().put("device_id", it.id).put("kind", it.kind).put("name", it.name).put("paired", it.paired)
                .put("revoked", it.revokedAt > 0).put("heartbeats", it.heartbeats).put("last_seen", it.lastSeen)
                .put("fcm_token", it.fcmToken))
        }
        val jobs = JSONArray()
        this.jobs.values.filter { it.agencyId == agency.id }.forEach {
            jobs.put(jobJson(it, null).put("receipts", JSONObject(it.receipts as Map<*, *>)).put("lan_receipts", JSONArray(it.lanReceipts))
                .put("claim", if (it.claimDevice == null) JSONObject.NULL else JSONObject().put("device_id", it.claimDevice).put("claim_id", it.claimId))
                .put("reports", it.reports))
        }
        val batches = JSONArray()
        this.batches.values.filter { it.agencyId == agency.id }.forEach { batch ->
            batches.put(JSONObject().put("id", batch.id).put("demo", batch.demo).put("claim_device", batch.claimDevice ?: JSONObject.NULL)
                .put("messages", JSONArray(batch.messages.map { Cloudflare.messageJson(it).put("claim_id", it.claimId ?: JSONObject.NULL).put("reports", it.reports) })))
        }
        return JSONObject().put("agency_id", agency.id).put("name", agency.name).put("windows_id", agency.windowsId)
            .put("language", agency.language).put("modules", agency.modules).put("logo_version", agency.logoVersion)
            .put("revision", agency.revision).put("epoch", agency.epoch)
            .put("devices", devices).put("jobs", jobs).put("batches", batches).put("events", agency.events)
            .put("uploads", agency.uploads).put("scanner_request", agency.scannerRequest ?: JSONObject.NULL)
            .put("reviews", agency.reviews ?: JSONObject.NULL).put("review_revision", agency.reviewRevision)
    }
}
