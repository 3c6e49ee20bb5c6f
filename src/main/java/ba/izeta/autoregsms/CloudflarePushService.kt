/*
 * Turns Firebase messaging events into background sync work. A new or changed token is stored and
 * marked dirty. A data message naming a batch or a presentation revision invalidates
 * CloudflareProtocol and wakes the worker. Waking enqueues one unique ReminderWorker run that
 * needs a network connection. It is skipped while CentralApi reports no active device.
 */
package ba.izeta.autoregsms

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CloudflarePushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = save(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without either key are ignored.
        if (message.data.containsKey("batch_id") || message.data.containsKey("presentation_revision")) {
            CloudflareProtocol.invalidate()
            wake(this)
        }
    }

    companion object {
        fun save(c: Context, token: String) {
            val preferences = c.getSharedPreferences("autoreg", Context.MODE_PRIVATE)
            // The write and the wake happen only when the token differs, so delivering the same
            // token twice enqueues nothing.
            if (preferences.getString("cf_fcm_token", null) != token)
                preferences.edit().putString("cf_fcm_token", token).putBoolean("cf_fcm_dirty", true).apply()
                .also { wake(c) }
        }
        fun register(c: Context) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { save(c, it) }
            wake(c)
        }
        fun wake(c: Context) {
            if (CentralApi.activeDevice(c).isBlank()) return
            // APPEND_OR_REPLACE queues this run after a pending one, so a wake during a run is not
            // lost.
            WorkManager.getInstance(c).enqueueUniqueWork(
                "cloudflare-push", ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(ReminderWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build())
        }
    }
}
