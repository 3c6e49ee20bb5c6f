/*
 * Runs a foreground service that keeps background message reception going while
 * BackgroundReception.allowed returns true. onCreate starts two single-thread schedulers. One runs
 * every 15 minutes: it syncs the local transport when that was used recently or an error is
 * stored, then checks scanner and renewal requests. The other runs every 250 ms: when the network
 * is suitable, it sends central heartbeats and, no more than every 15 minutes, runs the inbox
 * sync, backing off after failures. Both share the "autoreg" preferences, where a successful sync
 * clears "background_error" and a failure writes it.
 */
package ba.izeta.autoregsms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class InboxReceiveService : Service() {
    companion object {
        /**
         * Read from other threads, so it is volatile; set true only after startForeground succeeds
         * and set false in onDestroy.
         */
        @Volatile
        var running = false
            private set
    }
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * elapsedRealtime deadline before the next inbox sync; 0 lets the first pass sync at once.
     */
    private var nextCheck = 0L
    /**
     * Count of consecutive failed syncs; reset to 0 on success and passed to the backoff delay.
     */
    private var failures = 0
    /**
     * elapsedRealtime of the last central ping; 0 means no ping yet, which forces one.
     */
    private var lastHeartbeat = 0L
    private val scannerExecutor = Executors.newSingleThreadScheduledExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Scheduled before the permission check below, first run after 15 minutes; onDestroy shuts
        // it down if the service stops early.
        scannerExecutor.scheduleWithFixedDelay({
            if (!BackgroundReception.allowed(this) || !CentralApi.enabled(this)) return@scheduleWithFixedDelay
            if (
                LocalTransport.recent() ||
                getSharedPreferences("autoreg", MODE_PRIVATE).contains("background_error")
            ) {
                // runCatching keeps this failure from escaping, because a task that throws ends
                // its scheduleWithFixedDelay repetition.
                runCatching { if (LocalTransport.ping(this)) LocalTransport.sync(this) }
            }
            ScannerRequests.check(this)
            runCatching { RenewalReviewSync.refresh(this) }
        }, 15, 15, TimeUnit.MINUTES)
        UiLanguage.initialize(this)
        if (!BackgroundReception.allowed(this)) {
            stopSelf()
            return
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("autoreg_receiver", "Pozadinski prijem", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 1, Intent(this, MainActivity::class.java).putExtra("open_messages", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The "stop" action comes back to onStartCommand, which turns background receive off.
        val stop = PendingIntent.getService(
            this, 2, Intent(this, InboxReceiveService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notice = Notification.Builder(this, "autoreg_receiver")
            .setSmallIcon(R.drawable.ic_stat_autoregsms)
            .setContentTitle(
                "AutoRegSMS • " + ui(if (CentralApi.enabled(this)) "Centralni server" else "Prijem u pozadini")
            )
            .setContentText(ui("Prijem u pozadini"))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Zaustavi", stop).build())
            .build()
        // If startForeground throws, the service stops before running is set or the receive loop
        // is scheduled.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(
                102, notice, ReceptionPolicy.serviceType(Build.VERSION.SDK_INT)
            )
            else startForeground(102, notice)
        } catch (error: RuntimeException) {
            Log.w("AutoRegSMS-Receiver", "foreground=failed exception=${error.javaClass.simpleName}")
            stopSelf()
            return
        }
        running = true
        Log.i("AutoRegSMS-Receiver", "receiver=started type=${ReceptionPolicy.serviceType(Build.VERSION.SDK_INT)}")
        // Starts with no delay and repeats 250 ms after each run ends; the outer try keeps an
        // exception from ending the repetition.
        executor.scheduleWithFixedDelay({
            try {
                if (!BackgroundReception.allowed(this)) {
                    stopSelf()
                    return@scheduleWithFixedDelay
                }
                // Dok traje centralno uparivanje, prijem se preskače.
                if (getSharedPreferences("autoreg", MODE_PRIVATE).getBoolean("central_pairing_in_progress", false))
                    return@scheduleWithFixedDelay
                val connectivity = getSystemService(ConnectivityManager::class.java)
                val active = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                // Wi-Fi is enough for the LAN path, while the central path needs central mode plus
                // internet capability; with no active network the capabilities are null and both
                // are false.
                val lanReady = active?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                val centralReady = CentralApi.enabled(this) &&
                    active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                if (!lanReady && !centralReady) return@scheduleWithFixedDelay
                // Light heartbeat every 120 s; the time is stored before the ping, so a failing
                // ping is not retried on every 250 ms tick.
                if (
                    CentralApi.enabled(this) &&
                    CentralApi.activeDevice(this).isNotBlank() &&
                    (lastHeartbeat == 0L ||
                        SystemClock.elapsedRealtime() - lastHeartbeat >= 120_000L)
                ) {
                    lastHeartbeat = SystemClock.elapsedRealtime()
                    runCatching { CentralApi.ping(this) }
                }
                // Until nextCheck passes, a tick does at most the heartbeat above.
                if (SystemClock.elapsedRealtime() < nextCheck) return@scheduleWithFixedDelay
                val wake = getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoRegSMS:inbox-request")
                try {
                    // The 120 s timeout bounds the lock even if release is skipped; the finally
                    // below releases it otherwise.
                    wake.acquire(120_000)
                    val useCentral = CentralApi.enabled(this)
                    if (useCentral) {
                        // Leaves the task without a sync; finally still releases the lock, and
                        // because nextCheck is unchanged, the next tick tries again.
                        if (CentralApi.activeDevice(this).isBlank()) return@scheduleWithFixedDelay
                        if (
                            SystemClock.elapsedRealtime() - lastHeartbeat >= 1_800_000 ||
                            lastHeartbeat == 0L
                        ) {
                            // Unlike the heartbeat above, a failure here goes to the catch and
                            // counts toward backoff.
                            CentralApi.ping(this)
                            lastHeartbeat = SystemClock.elapsedRealtime()
                        }
                        ScannerRequests.check(this)
                        CentralApi.waitForInbox(this)
                    }
                    // Runs for both the central and the LAN path.
                    MobileInbox.sync(this, false)
                    failures = 0
                    getSharedPreferences("autoreg", MODE_PRIVATE).edit()
                        .putLong("background_last_sync", System.currentTimeMillis())
                        .remove("background_error").apply()
                    // After a success, the next sync comes 15 minutes later: 15 × 60 000 = 900 000
                    // ms.
                    nextCheck = SystemClock.elapsedRealtime() + 15L * 60_000L
                } catch (error: Exception) {
                    // The wait comes from ReconnectPolicy.delay with the failure count and the
                    // values 3 000 and 60 000; the stored reason also makes the 15-minute task
                    // sync the local transport.
                    failures++
                    nextCheck = SystemClock.elapsedRealtime() +
                        ReconnectPolicy.delay(failures, 3_000, 60_000)
                    val reason =
                        (error as? InternetFailure)?.reason ?: error.javaClass.simpleName
                    getSharedPreferences("autoreg", MODE_PRIVATE).edit()
                        .putString("background_error", reason).apply()
                    Log.w("AutoRegSMS-Receiver", "receive=retry reason=$reason")
                } finally {
                    if (wake.isHeld) wake.release()
                }
            } catch (error: Exception) {
                // Nikada ne dopusti da centralna greška ugasi cijeli background prijem.
                Log.w("AutoRegSMS-Receiver", "loop=retry exception=${error.javaClass.simpleName}")
            }
        }, 0, 250, TimeUnit.MILLISECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") {
            // commit writes synchronously, so the disabled flag is stored before
            // BackgroundReception.schedule runs.
            getSharedPreferences("autoreg", MODE_PRIVATE).edit()
                .putBoolean("central_background_receive", false).commit()
            BackgroundReception.schedule(this)
            stopSelf()
            return START_NOT_STICKY
        }
        if (!BackgroundReception.allowed(this)) { stopSelf(); return START_NOT_STICKY }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY
    }

    /**
     * Called when the foreground service type reaches its time limit; stopping runs the usual
     * onDestroy cleanup.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running task and drops the scheduled ones.
        executor.shutdownNow(); scannerExecutor.shutdownNow(); running = false
        Log.i("AutoRegSMS-Receiver", "receiver=stopped")
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy()
    }
}
