/*
 * Keeps a per-device snapshot of registration-renewal reviews, plus an outbox of review decisions,
 * in the "autoreg" preferences. refresh first drains the outbox, sending each decision through the
 * local transport when it is recent or through the central API otherwise. It then fetches a fresh
 * snapshot, stores it and may post a daily reminder notification. submit appends decisions and
 * forces a refresh, while cached, pending and error read the stored results back.
 */
package ba.izeta.autoregsms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

object RenewalReviewSync {

    /**
     * Elapsed-realtime deadline that non-forced refreshes must reach. It lives only in memory, so
     * it starts at 0 in each process.
     */
    private var next = 0L

    private fun prefs(c: Context) = c.getSharedPreferences("autoreg", Context.MODE_PRIVATE)

    /**
     * Snapshot, outbox, error and notified date all share this device-scoped prefix, so switching
     * the active device switches all four.
     */
    private fun key(c: Context) = "registration_review_" + CentralApi.activeDevice(c)

    fun cached(c: Context): JSONObject {
        if (CentralApi.activeDevice(c).isBlank()) return JSONObject()
        // A missing or unparsable snapshot yields an empty object instead of throwing.
        return runCatching { JSONObject(prefs(c).getString(key(c), "{}") ?: "{}") }.getOrElse { JSONObject() }
    }

    @Synchronized
    fun refresh(c: Context, force: Boolean = false) {
        if (CentralApi.activeDevice(c).isBlank()) return
        val now = SystemClock.elapsedRealtime()
        // Throttles non-forced calls to one per 5 seconds. For example, a call at 10,000 ms sets
        // next to 15,000, so a call at 12,000 ms returns here.
        if (!force && now < next) return
        next = now + 5_000

        val old = cached(c)
        // The notification check runs on the old snapshot first, so it still happens if the fetch
        // below fails or returns early.
        maybeNotify(c, old)

        val queue = JSONArray(prefs(c).getString(key(c) + "_outbox", "[]") ?: "[]")
        val remaining = JSONArray()
        for (i in 0 until queue.length()) {
            val item = queue.getJSONObject(i)
            try {
                // Each decision goes to the local transport if it was recently reachable.
                // Otherwise it is wrapped as a "registration" event whose id is the item's
                // event_id.
                val outcome = if (LocalTransport.recent()) {
                    LocalTransport.call(c, "/local/reviews/decide", item)
                } else {
                    CentralApi.request(CentralApi.config(c), "/v1/workstation/events", JSONObject()
                        .put("id", item.getString("event_id")).put("kind", "registration").put("payload", item))
                        .optJSONObject("outcome")
                }
                // A null outcome or a thrown exception keeps the item queued. Any non-null outcome
                // drops it, and a failing one also stores its error message.
                if (outcome == null) remaining.put(item)
                else if (!outcome.optBoolean("ok"))
                    prefs(c).edit().putString(key(c) + "_error", outcome.optString("error", "Izmjena nije potvr\u0111ena.")).apply()
            } catch (_: Exception) {
                remaining.put(item)
            }
        }
        // commit is synchronous, and check throws IllegalStateException if the queue cannot be
        // written.
        check(prefs(c).edit().putString(key(c) + "_outbox", remaining.toString()).commit())

        try {
            val fresh = if (LocalTransport.recent()) {
                val source = LocalTransport.call(c, "/local/reviews")
                // Reshapes the local response into the cached format by copying settings.enabled
                // up to a top-level enabled field.
                JSONObject().put("enabled", source.getJSONObject("settings").optBoolean("enabled"))
                    .put("rows", source.getJSONArray("rows")).put("date", source.getString("date"))
                    .put("settings", source.getJSONObject("settings"))
            } else {
                val report = CentralApi.request(CentralApi.config(c),
                    "/v1/workstation/state?after=${old.optLong("revision", 0)}")
                // An unavailable or unchanged report keeps the cache as it is and skips the second
                // notification check.
                if (!report.optBoolean("available") || report.optBoolean("unchanged")) return
                // The revision is stored inside the cached payload so the next refresh can send it
                // back.
                report.getJSONObject("payload").put("revision", report.getLong("revision"))
            }
            check(prefs(c).edit().putString(key(c), fresh.toString()).commit())
            maybeNotify(c, fresh)
        } catch (_: Exception) {}
    }

    /**
     * Posts at most one notification per calendar day, and only on weekdays at or after the
     * configured time. Times and dates are compared as ISO strings, so a time of 14:59:30 is less
     * than "15:00" and returns early.
     */
    private fun maybeNotify(c: Context, value: JSONObject) {
        if (!value.optBoolean("enabled", false)) return
        val now = LocalDateTime.now()
        val today = now.toLocalDate().toString()
        if (now.dayOfWeek.value > 5 || now.toLocalTime().toString() < (value.optJSONObject("settings")?.optString("time", "15:00") ?: "15:00")) return
        if (prefs(c).getString(key(c) + "_notified", "") == today) return
        val rows = value.optJSONArray("rows") ?: return
        val current = List(rows.length()) { rows.getJSONObject(it) }
        val due = current.count { row ->
            row.optString("due") <= today && row.optString("status") !in listOf("renewed", "left") &&
                (row.optString("ask_after").isBlank() || row.optString("ask_after") <= now.toString())
        }
        if (due == 0) return
        // Any failure while posting is swallowed, and today is recorded only after notify returns.
        runCatching {
            val manager = c.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel(
                "autoreg_renewals", "Potvrda obnove registracije", NotificationManager.IMPORTANCE_DEFAULT))
            val open = Intent(c, MainActivity::class.java).putExtra("open_messages", true)
                .putExtra("open_registration_review", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val intent = PendingIntent.getActivity(
                c, 902, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            manager.notify(902, Notification.Builder(c, "autoreg_renewals")
                .setSmallIcon(R.drawable.ic_stat_autoregsms)
                .setContentTitle("AutoRegSMS \u00b7 Obnova registracija")
                .setContentText("Za provjeru obnove: $due klijenata. Dodirni za pregled.")
                .setContentIntent(intent).setAutoCancel(true).build())
            prefs(c).edit().putString(key(c) + "_notified", today).apply()
        }
    }

    @Synchronized
    fun submit(c: Context, rows: List<JSONObject>) {
        val queue = JSONArray(prefs(c).getString(key(c) + "_outbox", "[]") ?: "[]")
        rows.forEach { queue.put(it) }
        check(prefs(c).edit().putString(key(c) + "_outbox", queue.toString())
            .remove(key(c) + "_error").commit())
        refresh(c, true)
    }

    /**
     * Number of decisions still waiting in the outbox.
     */
    fun pending(c: Context) = JSONArray(prefs(c).getString(key(c) + "_outbox", "[]")).length()

    fun error(c: Context) = prefs(c).getString(key(c) + "_error", "") ?: ""
}
