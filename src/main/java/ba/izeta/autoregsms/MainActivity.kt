/*
 * Runs a phone that sends SMS jobs received from a central server: it pairs through a scanned QR
 * payload, keeps the connection state fresh with a 30-second heartbeat and a 5-second poller,
 * mirrors the cached ready jobs and the send history into Compose state lists, and sends the
 * selected jobs one at a time. Sending is a chain: sendNext does receipt, reserve and claim on a
 * worker thread, then sendSms runs on the UI thread. Once the active job's history row reads sent
 * or failed, or 120 seconds pass, reloadHistory calls sendNext again or stops the batch. The
 * internetPairing flag blocks refresh, heartbeat and sending while pairing or logout runs. Bumping
 * connectionCheck makes any background reply still in flight drop its result. Top-level helpers
 * format dates and history statuses and draw a Base64 logo.
 */
package ba.izeta.autoregsms

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.telephony.SmsManager
import android.util.Base64
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONObject
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : ComponentActivity() {
    /**
     * Compose-observed jobs that can be sent. While idle the list is rebuilt from
     * SmsHistory.ready, and after a successful sync from MobileInbox.sync. Updates edit it index
     * by index, so rows that did not change stay untouched.
     */
    internal val jobs = mutableStateListOf<SmsJob>()
    internal val history = mutableStateListOf<HistoryEntry>()
    /**
     * Set from the open_messages intent extra and cleared by the screen through the callback
     * passed to AutoRegScreen.
     */
    internal var openMessages by mutableStateOf(false)
    internal var online by mutableStateOf(false)
        private set
    internal var status by mutableStateOf("Poveži telefon sa računarom")
        private set
    internal var busy by mutableStateOf(false)
        private set
    internal var sentCount by mutableIntStateOf(0)
        private set
    /**
     * Lets at most one refresh thread run at a time. It is read and written only on the UI thread
     * and reset in that thread's finally block.
     */
    private var refreshing = false
    /**
     * Generation counter. Each refresh captures the value after incrementing it, and its UI
     * callback returns early if the counter has moved since. A pause, logout, pairing,
     * clearReceived or a newer refresh therefore discards the older reply.
     */
    private var connectionCheck = 0
    /**
     * elapsedRealtime value before which silent refreshes skip the network while CentralApi is
     * enabled. It is set from ReconnectPolicy.delay after a failure and reset to 0 on success.
     */
    private var nextInternetCheck = 0L
    /**
     * Count of consecutive failed refreshes. It feeds ReconnectPolicy.delay and is zeroed on any
     * success or a new pairing.
     */
    private var reconnectFailures = 0
    /**
     * 0 means no connection has been confirmed since the last pairing or logout. Otherwise it
     * drives the 45-second offline rule in refreshJobs and the offline decision in its error path.
     */
    private var lastConnectionSuccess = 0L
    private var heartbeatExecutor: ScheduledExecutorService? = null
    internal var connectionScreen by mutableStateOf(false)
    /**
     * Ids the user has ticked. They are pruned whenever the job list is replaced, so no id
     * outlives its job.
     */
    internal var selectedIds = mutableStateListOf<Int>()
    /**
     * Jobs still to send in the current batch, in selection order. It is touched only on the UI
     * thread and is cleared whenever sending stops on a timeout, an SMS call failure or a logout.
     */
    private val pendingBatch = ArrayDeque<SmsJob>()
    var scannedAddress by mutableStateOf("")
    var scannedInvitation by mutableStateOf("")

    private val inboxScannerHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 8 seconds until the activity is finishing. onResume starts it and
     * onPause removes it, so it only runs while the screen is in front.
     */
    private val inboxScanner = object : Runnable {
        override fun run() {
            if (!isFinishing) {
                // Provjera ide u pozadinskoj niti da ne blokira UI.
                Thread { ScannerRequests.check(this@MainActivity, true) }.start()
                inboxScannerHandler.postDelayed(this, 8_000)
            }
        }
    }

    /**
     * Handles the scan result. A cancelled scan gives null contents and does nothing.
     */
    private val qrScanner = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        try {
            // Caps the payload size before parsing. A longer string throws and lands in the
            // generic invalid-QR toast below.
            require(raw.length <= 4_096)
            val envelope = JSONObject(raw)
            val installation = envelope.optString("url")
            // The comparison ignores trailing slashes, so a URL ending in one slash matches the
            // same URL without it. A mismatch stops here, before the type is even read.
            if (installation.trimEnd('/') != CentralApi.installationUrl(this).trimEnd('/')) {
                showToast("QR pripada drugom serveru. Na racunaru otvori AutoRegSMS Cloudflare Dev i napravi novi QR.")
                return@registerForActivityResult
            }
            // This payload type connects at once with the raw envelope and no confirmation dialog.
            if (envelope.optString("type") == "autoregsms-cloudflare-pair") {
                connectAutomaticQr(envelope)
                return@registerForActivityResult
            }
            // Any type other than the two handled ones throws, which the catch turns into the
            // invalid-or-expired toast.
            if (envelope.optString("type") != "autoregsms.bind") {
                throw IllegalArgumentException("Potreban je novi QR kod iz Windows aplikacije.")
            }
            // BoundPairingQr.parse checks the payload against the installation URL, and any
            // failure it throws is shown with the same toast. The agency name it returns is put
            // into a confirmation dialog, and only the positive button connects.
            val payload = BoundPairingQr.parse(raw, CentralApi.installationUrl(this))
            val message = "Povezati ovaj telefon s osiguranjem " +
                "${payload.getString("agency_name")}? Aktivna veza prelazi na taj računar. " +
                "Ranija historija ostaje sačuvana i odvojena."
            AlertDialog.Builder(this)
                .setTitle("Poveži telefon sa osiguranjem")
                .setMessage(message)
                .setPositiveButton("Poveži") { _, _ -> connectAutomaticQr(payload) }
                .setNegativeButton("Odustani", null)
                .show()
        } catch (_: Exception) {
            // Every failure here, including malformed JSON, gets one message, so the user always
            // learns only to generate a new code.
            showToast("QR nije valjan ili je istekao. Generiši novi QR na računaru.")
        }
    }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every 5 seconds this refreshes silently unless the connection screen is shown. While a batch
     * is sending it only pings (verifyOnly), so the job list is not replaced mid-batch. It keeps
     * rescheduling itself until onPause removes it.
     */
    private val verifyPoller = object : Runnable {
        override fun run() {
            if (!connectionScreen) refreshJobs(verifyOnly = busy, silent = true)
            handler.postDelayed(this, 5000)
        }
    }
    /**
     * A granted permission continues the batch queued by startSending. A denial releases busy; the
     * queued jobs stay until the next startSending clears them.
     */
    private val smsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startBatch()
        } else {
            busy = false
            showToast("SMS dozvola je potrebna za slanje.")
        }
    }
    /**
     * The notification permission result is not acted on; notifications simply stay off if denied.
     */
    private val notifyPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Sprečava istovremeno povezivanje i odjavu telefona.
    private val internetPairing = AtomicBoolean(false)

    /**
     * Ignored while sending, so a pairing cannot replace the connection mid-batch.
     */
    fun scanPairingQr() {
        if (busy) return
        qrScanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats("QR_CODE")
                .setCaptureActivity(QrCaptureActivity::class.java)
                .setBeepEnabled(false)
                .setOrientationLocked(true)
                .setPrompt(ui("Skeniraj QR kod"))
        )
    }

    // Periodični ping aktivnog servera svakih 30 sekundi; ako telefon nema
    // aktivan uređaj, prvo pokušava automatsko povezivanje.
    private fun startHeartbeat() {
        // Stops any earlier executor first, so repeated onResume calls never leave two heartbeats
        // running.
        heartbeatExecutor?.shutdownNow()
        val executor = Executors.newSingleThreadScheduledExecutor()
        // Runs immediately and then 30 seconds after each run finishes, on a worker thread. Every
        // state change is posted to the UI thread.
        executor.scheduleWithFixedDelay({
            if (internetPairing.get()) return@scheduleWithFixedDelay
            try {
                // With no active device it tries automaticConnect. On success it leaves the
                // connection screen, starts background reception and refreshes.
                if (CentralApi.activeDevice(this).isBlank() && CentralApi.automaticConnect(this)) {
                    runOnUiThread {
                        connectionScreen = false
                        ensureInternetReceiver()
                        refreshJobs()
                    }
                }
                // If still unpaired there is nothing to ping, so the tick ends.
                if (CentralApi.activeDevice(this).isBlank()) return@scheduleWithFixedDelay
                val ping = CentralApi.ping(this)
                // When CentralApi is disabled the ping result does not change the displayed state.
                if (!CentralApi.enabled(this)) return@scheduleWithFixedDelay
                runOnUiThread {
                    // Re-checked on the UI thread, because a pairing may have started or the
                    // active device changed between the ping and this post. Only a reply naming
                    // the current device counts.
                    if (!internetPairing.get() && ping.optString("device_id") == CentralApi.activeDevice(this)) {
                        online = true
                        lastConnectionSuccess = SystemClock.elapsedRealtime()
                        status = "Povezano sa centralnim serverom."
                    }
                }
            } catch (exception: Exception) {
                // Failures mark the phone offline only while CentralApi is enabled. An
                // authentication error gets its own message asking for a new QR code.
                if (CentralApi.enabled(this)) runOnUiThread {
                    online = false
                    status = when (exception) {
                        is InternetFailure -> exception.userMessage
                        is AuthenticationException ->
                            "Telefon je odspojen. Za ponovno povezivanje skeniraj novi QR kod sa računara."
                        else ->
                            "Veza nije potvrđena. Automatski ponovni pokušaj ostaje uključen."
                    }
                }
            }
        }, 0, 30, TimeUnit.SECONDS)
        heartbeatExecutor = executor
    }

    /**
     * The persisted pairing flag is reset to false here; this activity has no pairing or logout
     * thread running yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiLanguage.initialize(this)
        getSharedPreferences("autoreg", MODE_PRIVATE)
            .edit()
            .putBoolean("central_pairing_in_progress", false)
            .apply()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // The review request is only stored as a preference; this activity never reads it back
        // itself.
        if (intent.getBooleanExtra("open_registration_review", false))
            getSharedPreferences("autoreg", MODE_PRIVATE).edit()
                .putBoolean("open_registration_review", true).apply()
        openMessages = intent.getBooleanExtra("open_messages", false)
        // Interrupted history is recovered before the first reloadHistory, so the first shown list
        // already includes the recovered rows.
        SmsHistory.recoverInterrupted(this)
        reloadHistory()
        // The connection screen is shown whenever no active device is stored.
        connectionScreen = CentralApi.activeDevice(this).isBlank()
        scheduleReception()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(
                primary = Accent, secondary = Ink, background = Canvas, surface = Color.White
            )) {
                // The state properties are read inside setContent, so each change to them
                // recomposes the screen with the new values.
                AutoRegScreen(
                    this@MainActivity,
                    jobs,
                    history,
                    openMessages,
                    { openMessages = false },
                    online,
                    status,
                    busy,
                    sentCount,
                    connectionScreen,
                    selectedIds,
                    { connectionScreen = it },
                    { refreshJobs() },
                    { startSending() }
                )
            }
        }
    }

    /**
     * Starts all periodic work. The first poller run comes 5 seconds later because refreshJobs
     * already runs here when paired.
     */
    override fun onResume() {
        super.onResume()
        inboxScannerHandler.post(inboxScanner)
        startHeartbeat()
        ensureInternetReceiver()
        if (!connectionScreen) {
            refreshJobs()
        }
        handler.postDelayed(verifyPoller, 5_000)
    }

    /**
     * Stops the inbox scanner, heartbeat and poller so nothing polls while the activity is in the
     * background.
     */
    override fun onPause() {
        inboxScannerHandler.removeCallbacks(inboxScanner)
        heartbeatExecutor?.shutdownNow()
        heartbeatExecutor = null
        handler.removeCallbacks(verifyPoller)
        // Odgovori koji stignu nakon pauze se odbacuju; veza se po povratku
        // ponovo provjerava.
        connectionCheck += 1
        online = false
        status = "Veza nije provjerena"
        super.onPause()
    }

    /**
     * setIntent makes later intent reads see this intent. Opening messages also leaves the
     * connection screen so the list is visible.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("open_registration_review", false))
            getSharedPreferences("autoreg", MODE_PRIVATE).edit()
                .putBoolean("open_registration_review", true).apply()
        if (intent.getBooleanExtra("open_messages", false)) {
            openMessages = true
            connectionScreen = false
        }
    }

    /**
     * Rebuilds the Compose history from SmsHistory.visibleRows. It also advances the send batch by
     * checking the active job's row in the full list. refreshJobs calls this on every run,
     * including runs from the 5-second poller.
     */
    private fun reloadHistory() {
        val rows = SmsHistory.rows(this)
        val visible = SmsHistory.visibleRows(this).map { row ->
            HistoryEntry(
                row.getInt("id"),
                row.optString("full_name"),
                row.optString("phone"),
                row.optString("message"),
                row.optString("status"),
                row.optString("attempted_at", ""),
                row.optString("sent_at", ""),
                row.optString("delivery_status", ""),
                (if (row.optInt("manual_override") == 1) "" else "") +
                    row.optString("error", "") +
                    if (row.optBoolean("report_pending") || row.optBoolean("delivery_pending"))
                        " • Rezultat čeka sinhronizaciju s računarom" else ""
            )
        }
        // Edits in place instead of replacing the list. For example, with 5 shown rows and 3
        // visible rows where only index 1 differs, index 1 is replaced and indices 4 and 3 are
        // removed from the end.
        if (history.toList() != visible) {
            for (index in visible.indices) {
                if (index >= history.size) history.add(visible[index])
                else if (history[index] != visible[index]) history[index] = visible[index]
            }
            while (history.size > visible.size) history.removeAt(history.lastIndex)
        }
        // Returns unless a job is waiting for its result and its row is still in the history.
        val active = activeJob ?: return
        val updated = rows.find { it.getInt("id") == active.id } ?: return
        // A sent or failed row finishes the job. Only sent increments sentCount, and either way
        // the next queued job starts.
        if (listOf("sent", "failed").contains(updated.optString("status"))) {
            activeJob = null
            if (updated.optString("status") == "sent") sentCount += 1
            status = (if (updated.optString("status") == "sent") "Predano SMS mreži: " else "") + active.name
            sendNext()
        } else if (SystemClock.elapsedRealtime() - activeSince >= 120_000) {
            SmsHistory.failedBeforeResult(
                this,
                active.id,
                "Rezultat slanja nije potvrđen u 120 sekundi. Provjeri prije ponavljanja."
            )
            activeJob = null
            busy = false
            pendingBatch.clear()
            status = "Rezultat slanja nije poznat; provjeri Poruke."
        }
    }
    private fun scheduleReception() = BackgroundReception.schedule(this)

    private fun ensureInternetReceiver() = BackgroundReception.start(this)

    /**
     * Traži izuzeće od optimizacije baterije kako bi prijem radio i pri
     * zaključanom ekranu; ako to nije moguće, otvara postavke aplikacije.
     */
    fun enableLockedScreenReception() {
        val power = getSystemService(PowerManager::class.java)
        try {
            if (!power.isIgnoringBatteryOptimizations(packageName)) {
                startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    )
                )
            } else showToast(
                "Rad pri zaključanom ekranu je omogućen."
            )
        } catch (_: RuntimeException) {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    /**
     * Refused while sending. The compareAndSet lets only one pairing or logout run at once, and a
     * second call returns silently.
     */
    fun logoutPhone() {
        if (busy) {
            showToast("Sačekaj završetak slanja.")
            return
        }
        if (!internetPairing.compareAndSet(false, true)) return
        // Local state is cleared before the network call. Bumping connectionCheck makes any
        // refresh still running discard its reply.
        online = false
        lastConnectionSuccess = 0L
        connectionCheck += 1
        jobs.clear()
        selectedIds.clear()
        status = "Odjava..."
        getSharedPreferences("autoreg", MODE_PRIVATE)
            .edit()
            .putBoolean("central_pairing_in_progress", true)
            .apply()
        // The background service, the notify work and notification 101 are stopped only after
        // CentralApi.logout succeeds. On failure the connection screen stays as it was and only
        // the status changes.
        Thread {
            try {
                CentralApi.logout(this)
                heartbeatExecutor?.shutdownNow()
                heartbeatExecutor = null
                // Zaustavlja prijem u pozadini i uklanja notifikaciju novih poruka.
                stopService(Intent(this, InboxReceiveService::class.java))
                WorkManager.getInstance(this).cancelUniqueWork("autoregsms-notify")
                getSystemService(NotificationManager::class.java).cancel(101)
                runOnUiThread {
                    pendingBatch.clear()
                    activeJob = null
                    reloadHistory()
                    connectionScreen = true
                    status = "Odjavljen telefon. Za povezivanje skeniraj QR kod."
                }
            } catch (exception: Exception) {
                runOnUiThread {
                    status = "Odjava nije potvrđena. Pokušaj ponovo."
                }
            } finally {
                // Both pairing flags are released whatever the outcome, so a failed logout can be
                // retried.
                getSharedPreferences("autoreg", MODE_PRIVATE)
                    .edit()
                    .putBoolean("central_pairing_in_progress", false)
                    .apply()
                internetPairing.set(false)
            }
        }.start()
    }

    /**
     * Refused while sending. The count returned by SmsHistory is shown to the user.
     */
    fun clearMessageHistory(sentOnly: Boolean) {
        if (busy) { showToast("Sačekaj završetak slanja."); return }
        val count = SmsHistory.clearHistory(this, sentOnly)
        reloadHistory()
        showToast("Uklonjeno iz prikaza: $count")
    }

    /**
     * The connectionCheck bump stops a sync already in flight from refilling the jobs cleared
     * here. The pending notice and notification 101 are removed along with them.
     */
    fun clearReceived() {
        if (busy) return
        connectionCheck += 1
        val count = SmsHistory.clearReceived(this)
        jobs.clear()
        selectedIds.clear()
        reloadHistory()
        getSharedPreferences("autoreg", MODE_PRIVATE).edit().remove("pending_inbox_notice").apply()
        getSystemService(NotificationManager::class.java).cancel(101)
        showToast("Uklonjeno s početne: $count")
    }

    fun showToast(message: String) =
        Toast.makeText(this, ui(message), Toast.LENGTH_LONG).show()

    /**
     * The payload is either the raw envelope or the result of BoundPairingQr.parse, depending on
     * the QR type.
     */
    private fun connectAutomaticQr(payload: JSONObject) {
        if (busy) { showToast("Sačekaj završetak trenutnog slanja."); return }
        if (!internetPairing.compareAndSet(false, true)) { showToast("Provjera povezivanja je u toku."); return }
        // Čim korisnik skenira nastaje nova, neprovjerena veza. Ne nasljeđuj
        // online status iz prethodnog uređaja ni u sekundi tokom pairinga.
        online = false
        lastConnectionSuccess = 0L
        connectionCheck += 1
        jobs.clear()
        selectedIds.clear()
        // Backoff is reset so the first refresh after pairing is not delayed by failures from the
        // old connection.
        reconnectFailures = 0
        nextInternetCheck = 0L
        getSharedPreferences("autoreg", MODE_PRIVATE)
            .edit()
            .putBoolean("central_pairing_in_progress", true)
            .apply()
        status = "Povezivanje s osiguranjem ${payload.optString("agency_name")}..."
        // connectBoundQr and then a ping must both succeed. Either throwing goes to the catch,
        // which leaves the connection screen unchanged.
        Thread {
            try {
                CentralApi.connectBoundQr(this, payload)
                CentralApi.ping(this)
                runOnUiThread {
                    // Only with CentralApi enabled does pairing switch to the job list and start
                    // reception. Otherwise the toast just reports that the identity was confirmed.
                    if (CentralApi.enabled(this)) {
                        connectionScreen = false
                        online = true
                        lastConnectionSuccess = SystemClock.elapsedRealtime()
                        status = "Povezano sa centralnim serverom."
                        ensureInternetReceiver()
                        scheduleReception()
                        refreshJobs()
                    }
                    showToast(
                        if (CentralApi.enabled(this))
                            "Veza telefona i agencije je potvrđena."
                        else
                            "Internet identitet je potvrđen. Za internet prijem uključi Internet (HTTPS)."
                    )
                }
            } catch (exception: Exception) {
                // Greška mreže se prijavljuje kao takva, a ne kao istekao QR.
                val failure = InternetTransport.network(exception)
                Log.w("AutoRegSMS-ConnectQR", "result=failure reason=${failure.reason} " +
                    "exception=${exception.javaClass.simpleName}")
                runOnUiThread {
                    status = failure.userMessage
                    showToast(failure.userMessage)
                }
            } finally {
                // Released in finally so a failed pairing never leaves refresh, heartbeat and
                // sending blocked.
                getSharedPreferences("autoreg", MODE_PRIVATE)
                    .edit().putBoolean("central_pairing_in_progress", false).apply()
                internetPairing.set(false)
            }
        }.start()
    }

    /**
     * First a synchronous local pass: history, cached ready jobs when idle, and the 45-second
     * offline rule. Then at most one background ping or full sync, whose reply applies only if
     * connectionCheck still matches.
     */
    fun refreshJobs(verifyOnly: Boolean = false, silent: Boolean = false) {
        if (internetPairing.get()) return
        // An enabled but unpaired phone shows nothing and never reaches the network.
        if (CentralApi.enabled(this) && CentralApi.activeDevice(this).isBlank()) {
            jobs.clear()
            selectedIds.clear()
            online = false
            status = "Telefon nije povezan. Skeniraj QR kod odobrenog Windows računara."
            return
        }
        reloadHistory()
        // While a batch is sending the job list is frozen, so indices and selection stay stable.
        if (!busy) {
            val hubReady = SmsHistory.ready(this)
            val cachedReady = (0 until hubReady.length()).map { index ->
                val row = hubReady.getJSONObject(index)
                SmsJob(
                    row.getInt("id"),
                    row.getString("full_name"),
                    row.getString("phone"),
                    row.getString("expiry"),
                    row.getString("message"),
                    row.optString("reason_code", "registration"),
                    row.optString("client_ref")
                )
            }
            if (jobs.toList() != cachedReady) {
                jobs.clear()
                jobs.addAll(cachedReady)
                // Drops selections whose job no longer exists in the cached list.
                selectedIds.removeAll { id -> cachedReady.none { it.id == id } }
            }
        }
        // Bez potvrđene veze u zadnjih 45 sekundi status prelazi u Offline.
        if (online && SystemClock.elapsedRealtime() - lastConnectionSuccess >= 45_000) {
            online = false
            status = "Offline • veza nije potvrđena u zadnjih 45 sekundi"
        }
        // && binds tighter than ||. So this returns when a refresh is already running, or when
        // sending unless only verifying.
        if (refreshing || busy && !verifyOnly) return
        // Backoff applies only to silent refreshes; a user-triggered refresh always tries the
        // network.
        if (CentralApi.enabled(this) && silent && SystemClock.elapsedRealtime() < nextInternetCheck) return
        refreshing = true
        val checkId = ++connectionCheck
        if (!silent && !online) {
            status = "Sinhronizacija s računarom..."
        }
        Thread {
            try {
                try {
                    val ping = CentralApi.ping(this)
                    // A reply counts only with ok true and the expected status text. Anything else
                    // is treated as a wrong address and goes to the catch.
                    if (!ping.optBoolean("ok") || ping.optString("status") != "povezano") {
                        throw IllegalStateException(
                            "Pogrešna IP adresa / port: odredište nije prepoznato kao AutoRegSMS server."
                        )
                    }
                    // A verify-only refresh confirms the connection without syncing, so the job
                    // list stays as it is during a batch.
                    if (verifyOnly) {
                        runOnUiThread {
                            if (checkId != connectionCheck) return@runOnUiThread
                            val wasOnline = online
                            reconnectFailures = 0
                            nextInternetCheck = 0L
                            lastConnectionSuccess = SystemClock.elapsedRealtime()
                            online = true
                            // Silent checks change the status only when coming back online, so the
                            // text does not flicker every 5 seconds.
                            if (!silent || !wasOnline)
                                status = "Povezano • ${jobs.size}"
                        }
                        return@Thread
                    }
                    val body = MobileInbox.sync(this)
                    val fetched = (0 until body.length()).map {
                        val item = body.getJSONObject(it)
                        SmsJob(
                            item.getInt("id"),
                            item.getString("full_name"),
                            item.getString("phone"),
                            item.getString("expiry"),
                            item.getString("message"),
                            item.optString("reason_code", "registration"),
                            item.optString("client_ref")
                        )
                    }
                    runOnUiThread {
                        // A stale reply is dropped here, before it touches jobs or selection.
                        if (checkId != connectionCheck) return@runOnUiThread
                        reloadHistory()
                        val knownBefore = jobs.map { it.id }.toSet()
                        val selectedBefore = selectedIds.toSet()
                        val changed = jobs.toList() != fetched
                        if (changed) {
                            for (index in fetched.indices) {
                                if (index >= jobs.size) jobs.add(fetched[index]) else if (jobs[index] != fetched[index]) jobs[index] = fetched[index]
                            }
                            while (jobs.size > fetched.size) jobs.removeAt(jobs.lastIndex)
                            // Nove poruke su izabrane po defaultu; ranije izabrane ostaju izabrane.
                            val displayed = fetched.filter { it.id !in knownBefore || it.id in selectedBefore }.map { it.id }.toSet()
                            selectedIds.removeAll { it !in displayed }
                            selectedIds.addAll(displayed.filterNot { it in selectedIds })
                        }
                        val wasOnline = online
                        reconnectFailures = 0
                        nextInternetCheck = 0L
                        lastConnectionSuccess = SystemClock.elapsedRealtime()
                        online = true
                        // The status is rewritten when the refresh was not silent, the phone was
                        // offline, or the list changed.
                        if (!silent || !wasOnline || changed)
                            status = "Povezano • ${fetched.size} poruka spremno"
                    }
                } catch (exception: Exception) {
                    runOnUiThread {
                        if (checkId != connectionCheck) return@runOnUiThread
                        reloadHistory()
                        // If the failure left the phone unpaired, stale jobs and selections are
                        // cleared.
                        if (CentralApi.enabled(this) && CentralApi.activeDevice(this).isBlank()) {
                            jobs.clear(); selectedIds.clear()
                        }
                        if (CentralApi.enabled(this)) {
                            // Each consecutive failure pushes the next silent attempt further out,
                            // using ReconnectPolicy.delay of the failure count.
                            reconnectFailures += 1
                            // Sljedeći pokušaj se odgađa prema broju uzastopnih grešaka.
                            nextInternetCheck = SystemClock.elapsedRealtime() + ReconnectPolicy.delay(reconnectFailures)
                        }
                        // With CentralApi disabled, one error keeps the phone online if a success
                        // came within 45 seconds and it was not an authentication error. For
                        // example, a network error 20 seconds after the last success leaves the
                        // status as it was.
                        val shouldGoOffline = CentralApi.enabled(this) ||
                            lastConnectionSuccess == 0L ||
                            SystemClock.elapsedRealtime() - lastConnectionSuccess >= 45_000 ||
                            exception is AuthenticationException
                        if (shouldGoOffline) {
                            online = false
                            status = "Nema veze: ${exception.message}"
                        }
                    }
                }
            } finally {
                // refreshing is cleared on the UI thread, the only thread that reads it.
                runOnUiThread { refreshing = false }
            }
        }.start()
    }

    /**
     * Queues the selected jobs in list order and sets busy before any permission prompt, so a
     * second tap returns at once.
     */
    internal fun startSending() {
        if (internetPairing.get()) { showToast(""); return }
        if (busy) return
        val selected = jobs.filter { selectedIds.contains(it.id) }
        if (selected.isEmpty()) {
            showToast("Izaberi barem jednu poruku.")
            return
        }
        pendingBatch.clear()
        pendingBatch.addAll(selected)
        busy = true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED) smsPermission.launch(Manifest.permission.SEND_SMS)
        else startBatch()
    }

    private fun startBatch() = sendNext()

    /**
     * Takes one job at a time off the queue. When the queue is empty it ends the batch and
     * refreshes jobs, which was skipped while busy.
     */
    private fun sendNext() {
        if (pendingBatch.isEmpty()) {
            busy = false
            status = "Slanje završeno. Predano mreži: $sentCount poruka."
            refreshJobs()
            return
        }
        val job = pendingBatch.removeFirst()
        status = "Slanje: ${job.name}..."
        Thread {
            try {
                // Only jobs with negative ids are sent. Any other id throws and stops the batch
                // through the catch below.
                require(job.id < 0) {
                    "Stara lokalna poruka se ne šalje. Pripremi novu poruku na računaru."
                }
                // The receipt is sent before the local reservation.
                CentralApi.receipt(this, job.id)
                // Poruka s već evidentiranim pokušajem slanja se preskače.
                if (!SmsHistory.reserve(this, job)) {
                    runOnUiThread {
                        status = "Preskočeno: ${job.name} (evidentiran pokušaj slanja)"
                        sendNext()
                    }
                    return@Thread
                }
                // The server must hand over exactly one claim for this id; any other count skips
                // the job and moves on.
                val claimed = CentralApi.claim(this, job.id)
                    .getJSONArray("claimed")
                if (claimed.length() != 1) {
                    runOnUiThread {
                        status = "${job.name}: poruku je već preuzeo ili poslao drugi telefon."
                        sendNext()
                    }
                    return@Thread
                }
                // sendSms runs on the UI thread, where activeJob and the queue are owned.
                runOnUiThread { sendSms(job) }
            } catch (exception: Exception) {
                runOnUiThread {
                    online = false
                    busy = false
                    status = "Greška povezivanja: ${exception.message}. Slanje prekinuto."
                    showToast(status)
                }
            }
        }.start()
    }

    /**
     * Records the send in SmsHistory and sets activeJob and activeSince before handing the message
     * to SmsManager. reloadHistory then waits for the result row or the 120-second timeout.
     */
    private fun sendSms(job: SmsJob) {
        try {
            val manager = SmsManager.getDefault()
            val parts = manager.divideMessage(job.message)
            val eventId = SmsHistory.begin(this, job.id, parts.size)
            activeJob = job
            activeSince = SystemClock.elapsedRealtime()

            // Builds one PendingIntent per message part. All use request code 0, so the per-part
            // data URI is what keeps them distinct.
            fun callbacks(action: String): ArrayList<PendingIntent> {
                val intents = ArrayList<PendingIntent>()
                for (part in parts.indices) {
                    // Jedinstven URI po dijelu sprečava da Android spoji PendingIntent-ove.
                    val intent = Intent(this, SmsResultReceiver::class.java)
                        .setAction(action)
                        .setData(
                            Uri.parse(
                                "autoregsms://result/${job.id}/" +
                                    "$eventId/$part/$action"
                            )
                        )
                        .putExtra("jobId", job.id).putExtra("part", part)
                        .putExtra("event_id", eventId)
                    // Sent callbacks are immutable. Delivery callbacks are mutable from API 31,
                    // and older versions need no flag.
                    intents.add(
                        PendingIntent.getBroadcast(
                            this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or when {
                                // The network fills in the status-report PDU, so delivery callbacks are mutable.
                                action != SmsResultReceiver.SMS_DELIVERED_ACTION -> PendingIntent.FLAG_IMMUTABLE
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
                                else -> 0
                            }
                        )
                    )
                }
                return intents
            }
            val sent = callbacks("ba.izeta.autoregsms.ACTION_SMS_SENT")
            val delivered = callbacks(SmsResultReceiver.SMS_DELIVERED_ACTION)
            // A single part uses sendTextMessage with the first callbacks; longer texts go out as
            // multipart with one callback per part.
            if (parts.size == 1) {
                manager.sendTextMessage(
                    job.phone, null, job.message, sent[0], delivered[0]
                )
            } else {
                manager.sendMultipartTextMessage(
                    job.phone, null, parts, sent, delivered
                )
            }
        } catch (exception: Exception) {
            SmsHistory.failedBeforeResult(this, job.id,
                "Rezultat SMS poziva nije poznat: ${exception.message}")
            activeJob = null
            busy = false
            pendingBatch.clear()
            status = "Slanje zaustavljeno; provjeri trajnu evidenciju u Porukama."
        }
    }

    /**
     * The job handed to SmsManager and still waiting for its result. It is cleared on a result
     * row, a timeout, an SMS call failure or a logout.
     */
    private var activeJob: SmsJob? = null
    /**
     * elapsedRealtime at the moment of sending, used for the 120-second limit in reloadHistory.
     */
    private var activeSince = 0L
}

// yyyy-MM-dd -> dd.MM.yyyy.; falls back to the input when it can't be split
fun dateHR(iso: String): String = try {
    // Destructuring takes the first three parts. Input with fewer than two hyphens throws and
    // returns the input unchanged, while "a-b-c-d" gives "c.b.a.".
    val (y, m, d) = iso.split("-")
    "$d.$m.$y."
} catch (_: Exception) { iso }

/**
 * Any status not listed falls to the label asking the user to check the result.
 */
fun historyStatus(status: String): String = when (status) {
    "sent" -> "Predano SMS mreži"
    "failed" -> "Neuspjelo"
    "cancelled" -> "Otkazano"
    "sending" -> "Slanje u toku"
    "prepared" -> "Spremno"
    "unavailable" -> "Nije dostupno za slanje"
    else -> "Rezultat nije poznat – provjeri"
}

@Composable
fun SyncedAgencyLogo(encoded: String) {
    // Remembered per encoded string, so decoding reruns only when the logo changes. Invalid Base64
    // throws inside runCatching, and bytes that are not an image make decodeByteArray return null.
    // Both cases yield null.
    val bitmap = remember(encoded) {
        runCatching {
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }
    // A null bitmap shows the hint text instead of an image.
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "Logo osiguranja",
            modifier = Modifier.fillMaxWidth().height(80.dp),
            contentScale = ContentScale.Fit
        )
    } ?: Text(ui("Logo osiguranja podešava se na računaru."), color = Gray, fontSize = 12.sp)
}
