/*
 * Picks the pairing identity for an agency in this order: the current one if it matches, else the
 * first known match, else the candidate, else a new one from create. Each result is a copy rebuilt
 * from JSON text.
 */
package ba.izeta.autoregsms

import org.json.JSONObject

object PairingIdentity {
    fun choose(
        agency: String,
        current: JSONObject?,
        known: List<JSONObject>,
        candidate: JSONObject?,
        create: () -> JSONObject,
    ): JSONObject {
        current?.takeIf { it.optString("agency_id") == agency }?.let {
            return JSONObject(it.toString())
        }
        known.firstOrNull { it.optString("agency_id") == agency }?.let {
            return JSONObject(it.toString())
        }
        return JSONObject((candidate ?: create()).toString())
    }
}
