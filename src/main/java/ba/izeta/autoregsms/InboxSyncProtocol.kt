/*
 * Converts central-server inbox rows into local message JSON and compares them with stored copies.
 * convert flattens a row and its payload into one object under a local numeric id. inboxAnchors
 * returns the keys of stored messages whose status is "prepared". changed tells whether a
 * converted row differs from the stored one.
 */
package ba.izeta.autoregsms

import org.json.JSONObject

object InboxSyncProtocol {
    fun inboxAnchors(known: Map<String, JSONObject>): Set<String> =
        known.filterValues { it.optString("status") == "prepared" }.keys

    fun convert(
        row: JSONObject,
        agency: String,
        device: String,
        local: Int,
        active: Boolean
    ): JSONObject {
        // Required fields use get and throw JSONException when missing; optional ones fall back to
        // opt defaults.
        val payload = row.getJSONObject("payload")
        return JSONObject()
            .put("id", local)
            .put("global_id", row.getString("id"))
            .put("central_agency", agency)
            .put("central_device", device)
            .put("origin", "internet")
            .put("payload_hash", row.getString("payload_hash"))
            .put("full_name", payload.getString("name"))
            .put("phone", payload.getString("phone"))
            .put("expiry", payload.getString("registration_expiry"))
            .put("message", payload.getString("message"))
            .put("status", when (row.getString("status")) {
                "received", "pending" -> if (active) "prepared" else "unavailable"
                "sending" -> "unknown"
                else -> row.getString("status")
            })
            .put("central_valid_until", row.optString("valid_until"))
            .put("reason_code", payload.optString("reminder_kind", "registration"))
            .put("client_ref", payload.optString("client_ref"))
            .put("sent_at", row.opt("sent_at"))
            .put("delivery_status", row.opt("delivery_status"))
            .put("error", row.optString("error"))
    }

    /**
     * Checks only the keys of next, so a key present only in old is ignored; a null old always
     * counts as changed.
     */
    fun changed(old: JSONObject?, next: JSONObject) =
        old == null || next.keys().asSequence().any { old.opt(it) != next.opt(it) }
}
