// Stand-in for the Cloudflare dev worker (https://autoregsms-cloudflare-dev.workers.example, /api/...) and its PC control routes (/pc/...).
package ba.izeta.autoregsms.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object Cloudflare {
    const val BASE = "https://autoregsms-cloudflare-dev.workers.example"
    private val batchClaim = Regex("""/api/batches/([0-9a-f-]{36})/claim""")

    fun messageJson(message: Message): JSONObject = JSONObject()
        .put("id", message.id)
        .put("phone", message.phone)
        .put("text", message.text)
        .put("metadata", message.metadata.toString())
        .put("status", message.status)
        .put("updated_at", message.updatedAt)
        .put("delivery_status", message.deliveryStatus ?: JSONObject.NULL)
        .apply { message.errorCode?.let { put("error_code", it) } }

    fun route(call: Call): JSONObject {
        if (call.path.startsWith("/pc/")) return pc(call)
        val route = "${call.method} ${call.path}"
        if (route == "POST /api/pair") return pair(call)
        val device = State.device(call)
        val agency = State.agency(device.agencyId)
        batchClaim.matchEntire(call.path)?.let { match ->
            if (call.method != "POST") fail(405, "method")
            val batch = State.batches[match.groupValues[1]]?.takeIf { it.agencyId == agency.id } ?: fail(404, "unknown_batch")
            if (batch.claimDevice != null && batch.claimDevice != device.id) fail(409, "claimed")
            batch.claimDevice = device.id
            batch.messages.filter { it.status == "pending" }.forEach { it.status = "downloaded"; it.updatedAt = nowSeconds() }
            return JSONObject().put("id", batch.id).put("messages", JSONArray(batch.messages.map(::messageJson)))
        }
        return when (route) {
            "GET /api/me" -> JSONObject().put("id", device.id).put("agency_id", agency.id).put("agency_name", agency.name)
            "GET /api/devices" -> JSONObject().put("devices", JSONArray(State.devices.values.filter { it.agencyId == agency.id }.map {
                JSONObject().put("id", it.id).put("kind", it.kind).put("name", it.name)
                    .put("revoked_at", if (it.revokedAt > 0) it.revokedAt else JSONObject.NULL).put("last_seen", it.lastSeen)
            }))
            "POST /api/heartbeat" -> {
                val body = call.body()
                if (body.has("fcm_token")) device.fcmToken = body.getString("fcm_token")
                device.heartbeats += 1
                device.lastSeen = nowSeconds()
                JSONObject().put("ok", true).put("id", device.id)
            }
            "GET /api/agency/preferences" -> Central.language(agency)
            "GET /api/agency/branding" -> JSONObject().put("agency_id", agency.id).put("version", agency.logoVersion).put("file", agency.logo)
            "GET /api/batches" -> JSONObject().put("results", JSONArray(State.batches.values.filter { it.agencyId == agency.id }.map {
                JSONObject().put("id", it.id).put("created_at", it.createdAt).put("demo", if (it.demo) 1 else 0)
            }))
            "POST /api/messages/attempt" -> {
                val (batch, message) = find(agency, call.body().getString("id"))
                if (batch.claimDevice != device.id || batch.demo) fail(409, "not_claimed_by_device")
                if (message.claimId == null) {
                    if (message.status !in listOf("pending", "downloaded")) fail(409, "not_available")
                    message.claimId = uuid()
                    message.attemptDevice = device.id
                    message.status = "sending"
                    message.updatedAt = nowSeconds()
                } else if (message.attemptDevice != device.id) {
                    fail(409, "claimed")
                }
                JSONObject().put("id", message.id).put("claim_id", message.claimId).put("status", message.status)
            }
            "POST /api/messages/delivery" -> {
                val body = call.body()
                val message = attempted(agency, device, body.getString("id"), body.getString("claim_id"))
                val status = body.getString("status")
                require(status in listOf("delivered", "delivery_failed")) { "status $status" }
                message.deliveryStatus = status
                message.reports.put(JSONObject(body.toString()).put("kind", "delivery").put("at", Instant.now().toString()))
                JSONObject().put("id", message.id).put("delivery_status", status)
            }
            "POST /api/receipts" -> {
                val receipts = call.body().getJSONArray("receipts")
                val received = JSONArray()
                for (i in 0 until receipts.length()) {
                    val item = receipts.getJSONObject(i)
                    val message = attempted(agency, device, item.getString("id"), item.getString("claim_id"))
                    val status = item.getString("status")
                    require(status in listOf("sent", "error", "unknown")) { "status $status" }
                    message.status = status
                    message.errorCode = if (status == "error") "send_failed" else null
                    message.updatedAt = nowSeconds()
                    message.reports.put(JSONObject(item.toString()).put("kind", "result").put("at", Instant.now().toString()))
                    received.put(message.id)
                }
                JSONObject().put("received", received)
            }
            else -> fail(404, "not_found")
        }
    }

    private fun find(agency: Agency, id: String): Pair<Batch, Message> {
        for (batch in State.batches.values) {
            if (batch.agencyId != agency.id) continue
            batch.messages.firstOrNull { it.id == id }?.let { return batch to it }
        }
        fail(404, "unknown_message")
    }

    /** A message this device attempted, with the claim id it got. */
    private fun attempted(agency: Agency, device: Device, id: String, claimId: String): Message {
        val message = find(agency, id).second
        if (message.attemptDevice != device.id || message.claimId != claimId) fail(409, "wrong_claim")
        return message
    }

    /** Pairs with a one-time QR token; a caller already holding a live token of that agency keeps its device. */
    private fun pair(call: Call): JSONObject {
        val body = call.body()
        val agency = State.agency(State.take(body.getString("token")).agencyId)
        val device = State.byToken(call.bearer())?.takeIf { it.agencyId == agency.id && it.revokedAt == 0L }
            ?: State.newDevice(agency.id, "android")
        device.paired = true
        device.name = body.optString("name").take(100)
        return JSONObject().put("id", device.id).put("token", device.token).put("agency_id", agency.id)
            .put("agency_name", agency.name).put("url", BASE)
    }

    private fun pc(call: Call): JSONObject {
        val body = call.body()
        return when ("${call.method} ${call.path}") {
            "POST /pc/pair-qr" -> {
                val agency = State.agency(body.getString("agency_id"))
                val token = "cfp_${uuid()}.${secret()}"
                State.grants[token] = Grant(agency.id, Instant.now().plusSeconds(body.optLong("seconds", 600)))
                JSONObject().put("type", "autoregsms-cloudflare-pair").put("url", BASE).put("kind", "sender").put("token", token)
            }
            "POST /pc/batch" -> {
                val agency = State.agency(body.getString("agency_id"))
                val items = body.getJSONArray("messages")
                val messages = (0 until items.length()).map(items::getJSONObject).map {
                    Message(uuid(), it.getString("phone"), it.getString("text"), JSONObject().put("name", it.getString("name"))
                        .put("expiry", it.optString("expiry")).put("reason", it.optString("reason", "registration")))
                }
                val batch = Batch(uuid(), agency.id, body.optBoolean("demo", false), messages)
                State.batches[batch.id] = batch
                JSONObject().put("batch_id", batch.id).put("ids", JSONArray(messages.map { it.id }))
            }
            "POST /pc/windows-seen" -> {
                val agency = State.agency(body.getString("agency_id"))
                val windows = State.devices.getValue(agency.windowsId)
                windows.lastSeen = nowSeconds() - body.optLong("seconds_ago", 0)
                JSONObject().put("device_id", windows.id).put("last_seen", windows.lastSeen)
            }
            "GET /pc/state" -> State.dump(State.agency(call.query["agency_id"]))
            else -> fail(404, "not_found")
        }
    }
}
