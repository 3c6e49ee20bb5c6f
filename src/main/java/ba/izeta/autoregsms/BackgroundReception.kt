/*
 * Decides whether background reception may run, and controls both the periodic worker and the
 * foreground receive service from that decision. allowed combines shared preferences with
 * CentralApi state through ReceptionPolicy. schedule and start both check allowed before doing
 * anything.
 */
package ba.izeta.autoregsms

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BackgroundReception {
    fun allowed(c: Context) = c.getSharedPreferences("autoreg", Context.MODE_PRIVATE).let {
        // Background receive defaults to true when unset, and a missing token is passed as an
        // empty string.
        ReceptionPolicy.allowed(
            CentralApi.loggedOut(c), it.getBoolean("central_background_receive", true),
            CentralApi.enabled(c), CentralApi.activeDevice(c), it.getString("token", "").orEmpty()
        )
    }

    fun schedule(c: Context) {
        val work = WorkManager.getInstance(c)
        if (!allowed(c)) {
            // Cancelling means a worker queued earlier stops once reception is no longer allowed.
            work.cancelUniqueWork("autoregsms-notify")
            return
        }
        // UPDATE keeps one worker under this name and applies the new request to it; it retries
        // with exponential backoff and runs only on a connected network.
        work.enqueueUniquePeriodicWork(
            "autoregsms-notify", ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ReminderWorker>(15, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
        )
    }

    fun start(c: Context) {
        // The running flag keeps a second start request from being sent.
        if (!allowed(c) || InboxReceiveService.running) return
        try {
            ContextCompat.startForegroundService(
                c, Intent(c, InboxReceiveService::class.java)
            )
        } catch (e: RuntimeException) {
            // The service start can be refused here; it is retried on a later start.
            Log.w("AutoRegSMS-Receiver", "start=deferred exception=${e::class.java.simpleName}")
        }
    }
}
