/*
 * Periodic WorkManager task that starts background reception when it is allowed. Then, for a
 * non-blank active device, it pings the central service when that is enabled and syncs the mobile
 * inbox.
 */
package ba.izeta.autoregsms

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class ReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (!BackgroundReception.allowed(applicationContext)) return Result.success()
        BackgroundReception.start(applicationContext)
        if (CentralApi.activeDevice(applicationContext).isBlank()) return Result.success()
        return try {
            if (CentralApi.enabled(applicationContext)) CentralApi.ping(applicationContext)
            MobileInbox.sync(applicationContext, false)
            Result.success()
        } catch (_: Exception) {
            // A thrown ping or sync exception asks WorkManager to retry later. A disallowed or
            // empty state counts as success.
            Result.retry()
        }
    }
}
