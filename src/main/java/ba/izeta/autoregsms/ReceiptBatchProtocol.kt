/*
 * Confirms rows with the server in chunks of 100, so 250 rows go out as 100, 100 and 50. Each
 * chunk first tries the batch endpoint. When that endpoint answers 404 or 405, the chunk falls
 * back to one receipt call per row.
 */
package ba.izeta.autoregsms

import org.json.JSONArray
import org.json.JSONObject

object ReceiptBatchProtocol {
    fun confirm(rows: List<JSONObject>, call: (String, JSONObject, String) -> JSONObject) {
        rows.chunked(100).forEach { chunk ->
            val receipts = JSONArray().apply {
                chunk.forEach {
                    put(JSONObject().put("id", it.getString("id"))
                        .put("payload_hash", it.getString("payload_hash")))
                }
            }
            try {
                // The third argument is built from the chunk's receipt JSON text, so resending the
                // same chunk produces the same string.
                val received = call(
                    "/v1/receipts/batch",
                    JSONObject().put("receipts", receipts),
                    "batch-receipt:$receipts",
                ).getJSONArray("received")
                val ids = (0 until received.length()).map(received::getString).toSet()
                val expected = chunk.map { it.getString("id") }.toSet()
                // A reply that omits or adds ids throws IllegalStateException. The catch below
                // does not handle it, so the remaining chunks are not processed.
                check(ids == expected) { "Server nije potvrdio cijeli paket." }
            } catch (error: InternetFailure) {
                // Without the batch endpoint, confirm each receipt on its own.
                if (error.status != 404 && error.status != 405) throw error
                chunk.forEach {
                    val id = it.getString("id")
                    call(
                        "/v1/jobs/$id/receipt",
                        JSONObject().put("payload_hash", it.getString("payload_hash")),
                        "$id:receipt",
                    )
                }
            }
        }
    }
}
