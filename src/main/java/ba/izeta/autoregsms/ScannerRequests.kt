/*
 * Polls the central API for a document-scan request and surfaces it by starting
 * DocumentScannerActivity or posting notification 901. The "autoreg" preferences hold three
 * per-device keys: scanner_pending is the offered id, scanner_request is the id handed over by
 * consume, and scanner_notified is the id already notified. check runs at most every 2 seconds and
 * waits 15 seconds after a failure.
 */
package ba.izeta.autoregsms

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

object ScannerRequests {

    /**
     * Elapsed-realtime time before which check returns early. It is written only inside the
     * synchronized check.
     */
    @Volatile
    private var next = 0L

    fun consume(context: Context) {
        val prefs = context.getSharedPreferences(
            "autoreg", Context.MODE_PRIVATE
        )
        val scope = CentralApi.activeDevice(context)
        // Only an existing pending id is moved to scanner_request. The notification is cancelled
        // either way.
        prefs.getString("scanner_pending_$scope", null)?.let {
            prefs.edit()
                .putString("scanner_request_$scope", it)
                .remove("scanner_pending_$scope")
                .apply()
        }
        context.getSystemService(NotificationManager::class.java).cancel(901)
    }

    @Synchronized
    fun check(context: Context, foreground: Boolean = false) {
        // A disabled scanner returns before the throttle and removes any shown request.
        if (!ScannerPreference.enabled(context)) {
            context.getSystemService(NotificationManager::class.java).cancel(901)
            return
        }
        if (CentralApi.activeDevice(context).isBlank() ||
            SystemClock.elapsedRealtime() < next
        ) {
            return
        }
        next = SystemClock.elapsedRealtime() + 2_000
        try {
            val state = CentralApi.request(
                CentralApi.config(context),
                "/v1/scanner/request",
            )
            // The server can turn scanning off, and a missing field counts as enabled.
            if (!state.optBoolean("enabled", true)) return
            val item = state.optJSONObject("request") ?: return
            val preferences = context.getSharedPreferences(
                "autoreg", Context.MODE_PRIVATE
            )
            val id = item.getString("id")
            val scope = CentralApi.activeDevice(context)
            // An id that consume already moved to scanner_request is not offered again.
            if (preferences.getString("scanner_request_$scope", "") == id) return
            val open = Intent(context, DocumentScannerActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                .putExtra("scanner_request", id)
            // Recorded as pending before any launch, so consume can later mark it as handled.
            preferences.edit().putString("scanner_pending_$scope", id).apply()
            val locked = context.getSystemService(KeyguardManager::class.java)
                .isKeyguardLocked
            val interactive = context.getSystemService(PowerManager::class.java)
                .isInteractive
            // Starts the activity immediately in the foreground. In the background it does so only
            // with overlay permission on an unlocked, interactive screen.
            if (foreground ||
                Settings.canDrawOverlays(context) && !locked && interactive
            ) {
                context.startActivity(open)
            }
            // Background calls notify once per id, even when the activity was also started.
            if (!foreground && preferences.getString(
                    "scanner_notified_$scope", ""
                ) != id
            ) {
                val manager = context.getSystemService(
                    NotificationManager::class.java
                )
                manager.createNotificationChannel(
                    NotificationChannel(
                        "autoreg_scanner", "Skener izvoda",
                        NotificationManager.IMPORTANCE_HIGH,
                    )
                )
                // Request code 901 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras with the newest id.
                val intent = PendingIntent.getActivity(
                    context,
                    901,
                    open,
                    PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT,
                )
                manager.notify(
                    901,
                    Notification.Builder(context, "autoreg_scanner")
                        .setSmallIcon(R.drawable.ic_stat_autoregsms)
                        .setContentTitle("AutoRegSMS · Skener izvoda")
                        .setContentText(
                            "Računar traži skeniranje. Dodirni za otvaranje kamere."
                        )
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .build(),
                )
                preferences.edit()
                    .putString("scanner_notified_$scope", id)
                    .apply()
            }
        } catch (_: Exception) {
            // Any failure pushes the next attempt 15 seconds out instead of 2.
            next = SystemClock.elapsedRealtime() + 15_000
        }
    }
}
