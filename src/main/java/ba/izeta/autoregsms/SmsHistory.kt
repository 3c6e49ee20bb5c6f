/*
 * Keeps a local SQLite record of SMS jobs, one JSON payload per integer id, and moves each job
 * through its statuses. The statuses go from "prepared" (set by inbox or mergeRemote) to "unknown"
 * (reserve), then "sending" (begin), then "sent" or "failed" (result), with recoverInterrupted and
 * failedBeforeResult putting uncertain sends back to "unknown". Each send attempt gets a fresh
 * event_id, so late callbacks, acknowledgements and hide marks are ignored when they no longer
 * match it. The report_pending and delivery_pending flags mark outcomes that flush still has to
 * pass to CentralApi.report. Every locked method opens and closes its own Store under the object's
 * monitor.
 */
package ba.izeta.autoregsms

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Local execution ledger. */
object SmsHistory {
    /**
     * The helper is built on the application context, so passing an Activity does not keep that
     * Activity alive through this object.
     */
    private class Store(context: Context) :
        SQLiteOpenHelper(context.applicationContext, "sms-history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // The whole job lives in payload as JSON text, so new fields need no schema change,
            // but every filter parses rows in Kotlin.
            db.execSQL("CREATE TABLE messages(id INTEGER PRIMARY KEY,payload TEXT NOT NULL)")
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            // This runs on every open instead of in onCreate, so databases created before this
            // table existed get it without a version bump.
            db.execSQL("CREATE TABLE IF NOT EXISTS history_hidden(id INTEGER PRIMARY KEY,event_id TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
            // Raising the version above 1 makes every open fail until a migration is written here.
            error("Unsupported history migration")
        }
    }
    /**
     * Locale.ROOT keeps the digits ASCII, and XXX writes the offset with a colon.
     */
    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(Date())
    /**
     * Returns null when the id is absent; a corrupt payload throws from JSONObject.
     */
    private fun read(db: SQLiteDatabase, id: Int): JSONObject? = db.rawQuery(
        "SELECT payload FROM messages WHERE id=?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }
    /**
     * REPLACE overwrites the whole payload, so callers pass the full merged object, and the key
     * comes from the JSON's own id.
     */
    private fun write(db: SQLiteDatabase, row: JSONObject) = db.execSQL(
        "INSERT OR REPLACE INTO messages(id,payload) VALUES(?,?)", arrayOf(row.getInt("id"), row.toString())
    )

    /**
     * Maps a remote (agency, uuid) pair to a stable local id: a known pair returns its id, and a
     * new one gets one below the current minimum. For example, with ids -1 and -3 stored, MIN is
     * -3 and the new id is -4, so gaps are never refilled.
     */
    @Synchronized
    fun centralId(context: Context, agency: String, global: String): Int = Store(context).use { sql ->
        val db = sql.writableDatabase
        // The composite primary key and UNIQUE id make a duplicate insert fail rather than create
        // a second mapping.
        db.execSQL("CREATE TABLE IF NOT EXISTS central_ids(agency TEXT NOT NULL,uuid TEXT NOT NULL,id INTEGER UNIQUE NOT NULL,PRIMARY KEY(agency,uuid))")
        // This return leaves centralId directly, after use closes the cursor.
        db.rawQuery("SELECT id FROM central_ids WHERE agency=? AND uuid=?", arrayOf(agency, global))
            .use { if (it.moveToFirst()) return it.getInt(0) }
        // Central jobs get negative local ids, counting down from -1.
        val next = db.rawQuery("SELECT COALESCE(MIN(id),0)-1 FROM central_ids", null)
            .use { it.moveToFirst(); it.getInt(0) }
        db.execSQL("INSERT INTO central_ids VALUES(?,?,?)", arrayOf(agency, global, next))
        next
    }

    /**
     * Throws when the job is not stored; a stored claim later makes recoverInterrupted and
     * failedBeforeResult set report_pending.
     */
    @Synchronized
    fun centralClaim(context: Context, id: Int, claim: String) = Store(context).use { sql ->
        val db = sql.writableDatabase
        check(read(db, id) != null) { "Nedostaje lokalni nalog" }
        write(db, read(db, id)!!.put("central_claim", claim))
    }

    /**
     * Includes hidden and detached rows; with ids in descending order, negative central ids come
     * last.
     */
    @Synchronized
    fun rows(context: Context): List<JSONObject> = Store(context).use { sql ->
        sql.readableDatabase.rawQuery("SELECT payload FROM messages ORDER BY id DESC", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) }
        }
    }

    /**
     * A row hidden by clearHistory stays hidden only while its event_id equals the recorded one.
     * Detached rows are always left out.
     */
    private fun visible(db: SQLiteDatabase): List<JSONObject> {
        val hidden = db.rawQuery("SELECT id,event_id FROM history_hidden", null).use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getInt(0), cursor.getString(1)) }
        }
        return db.rawQuery("SELECT payload FROM messages ORDER BY id DESC", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val row = JSONObject(cursor.getString(0))
                    // Example: history_hidden holds 5→"a". Row 5 with event_id "a" is skipped, but
                    // after begin gives it "b" it shows again.
                    if (!row.optBoolean("detached") && hidden[row.getInt("id")] != row.optString("event_id")) add(row)
                }
            }
        }
    }

    @Synchronized
    fun visibleRows(context: Context): List<JSONObject> = Store(context)
        .use { sql -> visible(sql.readableDatabase) }

    /**
     * Hides rows instead of deleting them and returns how many were marked; when sentOnly is true,
     * only "sent" rows are taken.
     */
    @Synchronized
    fun clearHistory(context: Context, sentOnly: Boolean): Int = Store(context).use { sql ->
        val db = sql.writableDatabase
        db.beginTransaction()
        try {
            val selected = visible(db).filter { !sentOnly || it.optString("status") == "sent" }
            selected.forEach {
                db.execSQL(
                    "INSERT OR REPLACE INTO history_hidden(id,event_id) VALUES(?,?)",
                    arrayOf(it.getInt("id"), it.optString("event_id"))
                )
            }
            db.setTransactionSuccessful(); selected.size
        } finally { db.endTransaction() }
    }

    /**
     * Marks every row for this central_device as detached and inbox_hidden; rows stay stored so
     * mergeRemote can reattach them.
     */
    @Synchronized
    fun detachDevice(context: Context, device: String) = Store(context).use { sql ->
        val db = sql.writableDatabase; db.beginTransaction(); try {
            val rows = db.rawQuery("SELECT payload FROM messages", null).use { c ->
                buildList { while (c.moveToNext()) add(JSONObject(c.getString(0))) }
            }
            rows.forEach { if (it.optString("central_device") == device) write(db, it.put("detached", true).put("inbox_hidden", true)) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Only new rows or rows still "prepared" are written; anything already reserved or finished is
     * left alone. Each job is copied so the caller's array is not changed, and an earlier
     * inbox_hidden survives.
     */
    @Synchronized
    fun inbox(context: Context, jobs: JSONArray) = Store(context).use { sql ->
        val db = sql.writableDatabase; db.beginTransaction(); try {
            for (i in 0 until jobs.length()) {
                val row = jobs.getJSONObject(i); val old = read(db, row.getInt("id"))
                if (old == null || old.optString("status") == "prepared")
                    write(db, JSONObject(row.toString()).put("status", "prepared")
                        .put("inbox_hidden", old?.optBoolean("inbox_hidden") ?: false))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * A "sending" row cannot have finished under this process, so it becomes "unknown"; claimed
     * "unknown" rows are flagged for reporting again. No transaction wraps these writes.
     */
    @Synchronized
    fun recoverInterrupted(context: Context) = Store(context).use { sql ->
        val db = sql.writableDatabase
        val rows = db.rawQuery("SELECT payload FROM messages", null).use { c -> buildList { while (c.moveToNext()) add(JSONObject(c.getString(0))) } }
        rows.forEach {
            if (it.optString("status") == "sending" || (it.optString("status") == "unknown" && it.has("central_claim")))
                write(db, it.put("report_pending", it.has("central_claim")).put("status", "unknown")
                    .put("error", "Aplikacija je ponovo pokrenuta tokom slanja; rezultat nije potvrđen. Ne ponavljati bez pregleda."))
        }
    }

    /**
     * Returns false unless the job is new or still "prepared". The row becomes "unknown" before
     * any send, so a crash before begin leaves it out of automatic resending.
     */
    @Synchronized
    fun reserve(context: Context, job: SmsJob): Boolean = Store(context).use { sql ->
        val db = sql.writableDatabase; val old = read(db, job.id)
        if (old != null && old.optString("status") != "prepared") return false
        val row = old ?: JSONObject().put("id", job.id).put("full_name", job.name)
            .put("phone", job.phone).put("expiry", job.expiry).put("message", job.message)
        write(db, row.put("event_id", UUID.randomUUID().toString()).put("status", "unknown")
            .put("attempted_at", now())
            .put("error", "Zahtjev za slanje: rezultat još nije potvrđen; ne ponavljati."))
        true
    }

    /**
     * Requires "unknown" (check throws otherwise), resets the per-part maps and flags, and returns
     * the new event_id that every result call must pass.
     */
    @Synchronized
    fun begin(context: Context, id: Int, parts: Int): String = Store(context).use { sql ->
        val db = sql.writableDatabase
        val row = read(db, id) ?: error("Nedostaje rezervacija slanja")
        check(row.optString("status") == "unknown")
        row.remove("delivery_status"); row.remove("sent_at")
        write(db, row.put("delivery_pending", false).put("status", "sending").put("parts", parts)
            .put("sent_parts", JSONObject()).put("delivery_parts", JSONObject())
            .put("event_id", UUID.randomUUID().toString()).put("error", "").put("report_pending", false))
        row.getString("event_id")
    }

    /**
     * Records one part's callback and returns true only when it completes all parts. Unknown ids,
     * stale events, out-of-range or repeated parts return false without writing.
     */
    @Synchronized
    fun result(context: Context, id: Int, part: Int, result: Int, delivery: Boolean, event: String): Boolean =
        Store(context).use { sql ->
        val db = sql.writableDatabase; val row = read(db, id)
        if (row == null || row.optString("event_id") != event) return false
        val field = if (delivery) "delivery_parts" else "sent_parts"; val parts = row.optJSONObject(field)
            ?: return false
        // The first value for a part wins, so repeated callbacks change nothing.
        if (part !in 0 until row.optInt("parts") || parts.has(part.toString())) return false
        parts.put(part.toString(), result); row.put(field, parts)
        // Keys are unique and in range, so a full count means every index reported.
        val done = parts.length() == row.getInt("parts")
        if (done) {
            // Every part must have reported RESULT_OK.
            val ok = (0 until row.getInt("parts")).all { parts.optInt(it.toString()) == Activity.RESULT_OK }
            // The flags set here are what flush later reports.
            if (delivery) row.put("delivery_status", if (ok) "delivered" else "delivery_failed")
                .put("delivery_pending", true)
            else row.put("status", if (ok) "sent" else "failed").put("report_pending", true)
                .put("sent_at", if (ok) now() else JSONObject.NULL)
                .put("error", if (ok) "" else "Android SMS servis prijavio je grešku ili djelimično slanje.")
        }
        write(db, row); done
    }

    /**
     * Does nothing for a missing id; the status is "unknown" rather than "failed" because the
     * outcome is not confirmed.
     */
    @Synchronized
    fun failedBeforeResult(context: Context, id: Int, error: String) = Store(context).use { sql ->
        val db = sql.writableDatabase; read(db, id)?.let {
            write(db, it.put("status", "unknown").put("error", error)
                .put("report_pending", it.has("central_claim")))
        }
    }

    /**
     * Clears the flag only if event_id and status (or delivery_status) still match what was
     * reported, so a newer state keeps the flag for the next flush.
     */
    @Synchronized
    private fun acknowledge(context: Context, id: Int, event: String, key: String, value: String) = Store(context).use { sql ->
        val db = sql.writableDatabase; val row = read(db, id)
        if (row != null && row.optString("event_id") == event && row.optString(if (key == "report_pending") "status" else "delivery_status") == value)
            write(db, row.put(key, false))
    }

    /**
     * Not locked itself, so report calls run outside the monitor and only acknowledge locks. It
     * works from a snapshot, keeps going after failures, and rethrows the first one.
     */
    fun flush(context: Context, report: (JSONObject, Boolean) -> Unit = { row, delivery ->
        CentralApi.report(context, row, delivery)
    }) {
        var failure: Exception? = null
        rows(context).filter { it.optString("origin") == "internet" }.forEach {
            try {
                val id = it.getInt("id"); val event = it.optString("event_id")
                if (it.optBoolean("report_pending")) {
                    report(it, false)
                    acknowledge(context, id, event, "report_pending", it.optString("status"))
                }
                if (it.optBoolean("delivery_pending")) {
                    report(it, true)
                    acknowledge(context, id, event, "delivery_pending", it.optString("delivery_status"))
                }
            } catch (ex: Exception) { if (failure == null) failure = ex }
        }
        failure?.let { throw it }
    }

    @Synchronized
    fun mergeRemote(context: Context, jobs: JSONArray, active: Set<Int>, confirmedDevice: String? = null) = Store(context).use { sql ->
        val db = sql.writableDatabase; db.beginTransaction(); try {
            for (i in 0 until jobs.length()) {
                val remote = jobs.getJSONObject(i)
                // A prepared job that this device is not running becomes "unavailable".
                if (remote.optString("status") == "prepared" && remote.getInt("id") !in active)
                    remote.put("status", "unavailable")
                val old = read(db, remote.getInt("id"))
                // && binds tighter than ||: either pending flag always protects the row, while
                // "unknown"/"sending" protects it only when the remote is not "sent" or "failed".
                val protectedLocal = old != null && (
                    old.optBoolean("report_pending") || old.optBoolean("delivery_pending") ||
                    old.optString("status") in listOf("unknown", "sending") &&
                    !(remote.optString("status") in listOf("sent", "failed")))
                // A local "sent" row is never downgraded by a different remote status.
                val stalePending = old?.optString("status") == "sent" && remote.optString("status") != "sent"
                if (!protectedLocal && !stalePending) {
                val row = old ?: JSONObject()
                // A remote null delivery_status does not erase a local value, and a local
                // attempted_at is never replaced. Local-only keys are kept.
                remote.keys().forEach { key -> if (!(key == "delivery_status" && remote.isNull(key) &&
                    row.optString(key).isNotBlank()) && !(key == "attempted_at" && row.optString(key).isNotBlank())) row.put(key, remote.get(key)) }
                // Reattaches only an active, prepared internet job that belongs to the confirmed
                // device.
                if (row.optBoolean("detached") && !confirmedDevice.isNullOrBlank() &&
                    remote.optString("origin") == "internet" &&
                    remote.optString("central_device") == confirmedDevice &&
                    remote.optString("status") == "prepared" && remote.getInt("id") in active)
                    row.put("detached", false).put("inbox_hidden", false)
                write(db, row)
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Hides "prepared" inbox rows not already hidden and returns their count.
     */
    @Synchronized
    fun clearReceived(context: Context): Int = Store(context).use { sql ->
        val db = sql.writableDatabase; db.beginTransaction(); try {
            val rows = db.rawQuery("SELECT payload FROM messages", null).use { c ->
                buildList { while (c.moveToNext()) add(JSONObject(c.getString(0))) }
            }.filter { it.optString("status") == "prepared" && !it.optBoolean("inbox_hidden") }
            rows.forEach { write(db, it.put("inbox_hidden", true)) }
            db.setTransactionSuccessful(); rows.size
        } finally { db.endTransaction() }
    }

    /**
     * Lists visible prepared internet jobs for the active device in ascending id order, reversing
     * the descending order from rows. CentralApi.activeDevice is called once for each row checked.
     */
    fun ready(context: Context): JSONArray = JSONArray().apply {
        rows(context)
            .filter {
                it.optString("origin") == "internet" &&
                    it.optString("central_device") == CentralApi.activeDevice(context) &&
                    it.optString("status") == "prepared" &&
                    !it.optBoolean("inbox_hidden")
            }
            .reversed()
            .forEach { put(it) }
    }
}
