/*
 * Runs inbox synchronization behind a lock and posts a single "ready" notification that opens the
 * messages screen. notifyReady works through a chain of checks: runtime permission, notification
 * manager, the app-wide switch, then channel importance. It returns false at the first check that
 * blocks posting, so callers learn whether anything was shown.
 */
package ba.izeta.autoregsms

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import org.json.JSONArray

object MobileInbox {
    /**
     * The lock is held on the object, so concurrent sync calls from any thread run one after
     * another.
     */
    @Synchronized
    fun sync(
        context: Context,
        includeHistory: Boolean = true,
    ): JSONArray = CentralApi.sync(context, includeHistory)

    fun notifyReady(
        context: Context,
        count: Int,
    ): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip this
        // check.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val manager =
            context.getSystemService(NotificationManager::class.java) ?: return false
        if (!manager.areNotificationsEnabled()) return false
        val oldChannel = "autoreg_ready"
        val channel = "autoreg_ready_v2"
        // The new channel inherits the importance the user chose for the old one.
        val existing = manager.getNotificationChannel(oldChannel)
        val sound =
            Uri.parse("android.resource://${context.packageName}/raw/notification")
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // This runs on every call and attaches the custom sound from the app's raw resources. Once
        // the channel exists, the system keeps the user's settings for it.
        manager.createNotificationChannel(
            NotificationChannel(
                channel,
                "Podsjetnici za slanje",
                existing?.importance ?: NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { setSound(sound, attributes) })
        // This reads the stored channel rather than the requested one, so a channel the user has
        // blocked stops posting here.
        if (manager.getNotificationChannel(channel)
                ?.importance == NotificationManager.IMPORTANCE_NONE) {
            return false
        }
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("open_messages", true)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras. From API 31 a mutability flag such as FLAG_IMMUTABLE must be given.
        val pending = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_autoregsms)
            .setContentTitle("AutoRegSMS")
            .setContentText(ui("{0} poruka").replace("{0}", count.toString()))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The fixed id 101 makes each call replace the previous notification instead of stacking,
        // so counts 3 then 5 leave only the later one.
        manager.notify(101, notification)
        return true
    }
}
