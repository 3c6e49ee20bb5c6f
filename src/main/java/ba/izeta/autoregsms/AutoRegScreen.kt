/*
 * Draws the app's main screen: a dark frame with a header, a rounded content area that switches
 * between four pages, and a bottom navigation row. The page depends on two inputs. The local tab
 * selects 0 (ready inbox), 1 (message history), 2 (settings) or 3 (registration review). The
 * caller's showConnection flag forces the settings page whatever the tab holds. Data arrives as
 * parameters, and actions either go back through callbacks or call MainActivity methods directly,
 * most of them behind confirmation dialogs kept in local state. Coroutine loops poll the PC link
 * and the "autoreg" shared preferences, while a preference listener keeps the scanner, review and
 * branding state current.
 */
package ba.izeta.autoregsms

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val SMS_SENT_ACTION = "ba.sample.autoregsms.ACTION_SMS_SENT"

/**
 * Palette and card shape for the screen. Accent marks selected, active and enabled elements, Gray
 * marks disabled or secondary ones, Ink is the outer frame and main text colour, and Canvas is the
 * content area behind the cards.
 */
internal val Accent = Color(0xFFEB101A)
internal val Ink = Color(0xFF151518)
internal val Canvas = Color(0xFFF5F5F7)
internal val Gray = Color(0xFF83848D)
private val LightRed = Color(0xFFFFEEEE)
internal val CardShape = RoundedCornerShape(16.dp)

/**
 * Keeps only view state (tab, filter, open dialogs, polled status); jobs, history and the online
 * and busy flags come from the caller on every recomposition. busy disables the refresh, QR,
 * permissions, unpair and history-clear actions and is passed on to the inbox. selectedIds is
 * mutated in place by the inbox callbacks, so the caller owns the list and reads it when onSend
 * fires.
 */
@Composable
internal fun AutoRegScreen(
    activity: MainActivity,
    jobs: List<SmsJob>,
    history: List<HistoryEntry>,
    openMessages: Boolean,
    onMessagesOpened: () -> Unit,
    online: Boolean,
    status: String,
    busy: Boolean,
    sentCount: Int,
    showConnection: Boolean,
    selectedIds: MutableList<Int>,
    onShowConnection: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onSend: () -> Unit,
) {
    val messageListState = rememberLazyListState()
    // Each dialog has its own flag, and the dialog is visible while that flag is true or non-null.
    // Every dialog button resets its flag before it runs its action.
    val confirm = remember { mutableStateOf(false) }
    val previewAll = remember { mutableStateOf(false) }
    val previewJob = remember { mutableStateOf<SmsJob?>(null) }
    val clearConfirm = remember { mutableStateOf(false) }
    // null means no dialog. true or false is the sentOnly filter at the moment the delete button
    // was tapped, so the dialog text and the scope passed to clearMessageHistory stay fixed even
    // if the filter changes while the dialog is open.
    val clearHistoryConfirm = remember { mutableStateOf<Boolean?>(null) }
    val logoutConfirm = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<HistoryEntry?>(null) }
    // true keeps only entries whose status is "sent"; false shows the whole history. It starts on
    // the sent-only view.
    val sentOnly = remember { mutableStateOf(true) }
    // Uses remember rather than rememberSaveable, so the chosen page is not kept when the activity
    // is recreated and the screen starts again on tab 0.
    val tab = remember { mutableIntStateOf(0) }
    // Keyed on tab and showConnection, so the stored flag is re-read whenever the page changes.
    // The one-second poll below also overwrites it, so a value written elsewhere appears within
    // about a second. It defaults to true when the key was never written.
    val fastReceive = remember(tab.intValue, showConnection) {
        mutableStateOf(
            activity.getSharedPreferences("autoreg", Context.MODE_PRIVATE)
                .getBoolean("central_background_receive", true)
        )
    }
    val receiveDetails = remember { mutableStateOf("") }
    val batteryAllowed = remember { mutableStateOf(false) }
    // Starts as "checking" and never returns to it. The loop only writes "online", "offline" or
    // "unknown", so a restarted check keeps showing the previous result until the new one lands.
    val pcState = remember { mutableStateOf("checking") }
    // Bumped by the "Ažuriraj sa PC-a" button. Because it is a key of the check loop, each bump
    // cancels the running loop and starts a fresh one that checks at once instead of waiting out
    // the rest of the 30-second delay.
    val connectionCheckRequest = remember { mutableIntStateOf(0) }
    // Re-checks the PC connection every 30 seconds while the settings page is open.
    LaunchedEffect(tab.intValue, showConnection, connectionCheckRequest.intValue, online) {
        // Outside the settings page the effect returns immediately and no checks run. Opening the
        // page changes a key, which restarts the effect and enters the loop.
        if (showConnection || tab.intValue == 2) {
            while (true) {
                // The PC is only contacted when the phone is online and an active device id is
                // stored; otherwise the result is "offline" with no network call. checkConnection
                // runs on the IO dispatcher, and any exception it throws becomes "unknown", which
                // the settings row shows as "Nepoznato".
                val result = if (online && CentralApi.activeDevice(activity).isNotBlank()) {
                    try {
                        withContext(Dispatchers.IO) {
                            if (CentralApi.checkConnection(activity)) "online" else "offline"
                        }
                    } catch (e: Exception) {
                        "unknown"
                    }
                } else {
                    "offline"
                }
                pcState.value = result
                delay(30_000)
            }
        }
    }
    // Unlike the PC check, this loop runs on every page and refreshes three values once a second.
    // Its keys only restart it when the page changes; it stops only when the screen leaves
    // composition.
    LaunchedEffect(tab.intValue, showConnection) {
        while (true) {
            // Re-read on each pass, so the "Dozvoli rad u pozadini" button disappears within a
            // second after the user grants the exemption in system settings and comes back.
            batteryAllowed.value = activity.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(activity.packageName)
            val shared = activity.getSharedPreferences("autoreg", Context.MODE_PRIVATE)
            fastReceive.value = shared.getBoolean("central_background_receive", true)
            val checked = shared.getLong("background_last_sync", 0)
            // The first match wins, so the order sets priority. "Reception not allowed" hides
            // every other state, a stopped receive service hides a pending error, and the
            // last-sync time shows only when neither applies. A stored background_last_sync of 0
            // means it was never set and falls through to the final waiting text.
            receiveDetails.value = when {
                !BackgroundReception.allowed(activity) -> "Prijem nije uključen ili telefon nije povezan."
                !InboxReceiveService.running -> "Brzi prijem nije aktivan; radi rezervna provjera."
                shared.contains("background_error") -> "Veza čeka ponovni pokušaj."
                // The stored value is epoch milliseconds, formatted as hours, minutes and seconds
                // in the device's default time zone. For example, a sync at 14:03:22 local time
                // gives "Zadnji prijem: 14:03:22".
                checked > 0 -> "Zadnji prijem: " + SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(checked))
                else -> "Provjeravam vezu u pozadini..."
            }
            delay(1_000)
        }
    }
    // open_registration_review is a one-shot flag. It is removed right after it is read, so later
    // opens land on Poruke (tab 1). onMessagesOpened lets the caller clear openMessages, so this does not
    // run again on the next composition.
    LaunchedEffect(openMessages) {
        if (openMessages) {
            val shared = activity.getSharedPreferences("autoreg", Context.MODE_PRIVATE)
            tab.intValue = if (shared.getBoolean("open_registration_review", false)) 3 else 1
            shared.edit().remove("open_registration_review").apply()
            // showConnection overrides the tab, so it must be cleared here. Otherwise the settings
            // page would stay on top of the tab that was just chosen.
            onShowConnection(false)
            onMessagesOpened()
        }
    }
    // Fetched again on each recomposition. The change listener below registers on the instance
    // from the first composition, and the switches write through whichever instance is current.
    val preferences = activity.getSharedPreferences("autoreg", Context.MODE_PRIVATE)
    // Initial value from ScannerPreference. After that it changes either from the settings switch
    // or from the listener when SCANNER_ENABLED_KEY changes.
    val scannerEnabled = remember { mutableStateOf(ScannerPreference.enabled(activity)) }
    val reviewEnabled = remember {
        mutableStateOf(preferences.getBoolean("server_review_enabled", false))
    }
    // Read as a plain value so the effect below restarts whenever the flag flips. When review is
    // switched off while its page is open, the screen falls back to tab 0, because the "Obnove"
    // nav item is removed at the same time.
    val reviewEnabledValue = reviewEnabled.value
    LaunchedEffect(reviewEnabledValue) {
        if (!reviewEnabled.value && tab.intValue == 3) tab.intValue = 0
    }
    // Holds the synced display name and logo. The listener replaces it whenever any key starting
    // with central_presentation_ changes.
    val agencyDisplay = remember { mutableStateOf(CentralApi.presentation(activity)) }
    // Registered once per activity and unregistered on dispose, so the listener does not keep
    // updating state after the screen leaves composition.
    DisposableEffect(activity) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith("central_presentation_") == true) agencyDisplay.value = CentralApi.presentation(activity)
            if (key == CentralApi.SCANNER_ENABLED_KEY) {
                scannerEnabled.value = ScannerPreference.enabled(activity)
            }
            if (key == "server_review_enabled") {
                reviewEnabled.value = preferences.getBoolean("server_review_enabled", false)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Pads only the horizontal and bottom insets of the safe drawing area; the top inset is not
    // padded by this column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ink)
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
                )
            ),
    ) {
        // True when online and either central mode is off or an active device is stored. For
        // example, online with central mode on but no active device gives false, and both the
        // header and the inbox treat that as offline.
        val connectionAlive = online &&
            (!CentralApi.enabled(activity) || CentralApi.activeDevice(activity).isNotBlank())
        // The trailing lambda opens the read-only preview dialog listing every ready job.
        MobileHeader(connectionAlive, onRefresh) { previewAll.value = true }

        // Content
        Column(Modifier.weight(1f).fillMaxWidth().clip(
            RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)
        ).background(Canvas)) {
            // showConnection is tested together with tab 2 before the other pages, so the settings
            // page always wins; tabs 3, 1 and 0 are chosen only when it is false.
            if (showConnection || tab.intValue == 2) {
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(13.dp),
                ) {
                    item {
                        // pcState and connectionCheckRequest are passed as state holders rather
                        // than values, so the card reads the latest result and can bump the
                        // request counter itself.
                        WaveCard { AutoRegWaveCardContent(online, activity, busy, onRefresh, pcState, connectionCheckRequest) }
                    }
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(CardShape)
                                .background(Color.White),
                        ) {
                            // Maps pcState to a label; "unknown" and any unexpected string fall to
                            // the else branch. The value is shown in Accent only when the phone is
                            // online and the last check returned "online".
                            InfoRow(
                                "Veza s računarom",
                                when (pcState.value) {
                                    "online" -> "Povezano"
                                    "checking" -> "Provjeravam..."
                                    "offline" -> "Nije povezano"
                                    else -> "Nepoznato"
                                },
                                valueColor = if (online && pcState.value == "online") Accent else Gray,
                            )
                            Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("Šablon i uslovi", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Ink)
                                    Text("SMS tekst, firma i uslovi dolaze samo sa softwarea.", color = Gray, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                }
                                Surface(color = if (busy) Color.LightGray else Accent, shape = CardShape) {
                                    Text(
                                        "Ažuriraj sa PC-a",
                                        modifier = Modifier.clickable(enabled = !busy) {
                                            // The increment restarts the PC check loop at once,
                                            // then onRefresh asks the caller to fetch the data
                                            // from the PC.
                                            connectionCheckRequest.intValue++
                                            onRefresh()
                                        }.padding(horizontal = 14.dp, vertical = 10.dp),
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                    item {
                        TextButton(enabled = !busy, onClick = { activity.scanPairingQr() }) {
                            Text(ui("Skeniraj QR kod"), color = if (busy) Gray else Accent, fontWeight = FontWeight.Bold)
                        }
                    }
                    item {
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                activity.startActivity(
                                    Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:${activity.packageName}"),
                                    )
                                )
                            },
                        ) {
                            Text(ui("Dozvole aplikacije"), color = if (busy) Gray else Accent, fontWeight = FontWeight.Bold)
                        }
                    }
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(CardShape)
                                .background(Color.White)
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        "Dugme za skener dokumenata",
                                        color = Ink,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 16.sp,
                                    )
                                    Text(
                                        "Prikaži pomoćno dugme na početnom ekranu.",
                                        color = Gray,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                // Local state is updated before the preference is written, so the
                                // switch and the "Skener" nav item react immediately instead of
                                // waiting for the change listener.
                                Switch(
                                    checked = scannerEnabled.value,
                                    onCheckedChange = {
                                        scannerEnabled.value = it
                                        ScannerPreference.setEnabled(activity, it)
                                    },
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = Accent,
                                    ),
                                )
                            }
                        }
                    }
                    item {
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .clip(CardShape)
                                .background(Color.White)
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(9.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Brzi prijem SMS-a", color = Ink, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
                                // Only the central_background_receive flag is written here. The
                                // status line below shows the effect when the one-second poll next
                                // runs.
                                Switch(
                                    checked = fastReceive.value,
                                    onCheckedChange = {
                                        fastReceive.value = it
                                        preferences.edit().putBoolean("central_background_receive", it).apply()
                                    },
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = Accent,
                                    ),
                                )
                            }
                            Text(
                                if (fastReceive.value) "Uključen" else "Isključen",
                                color = if (fastReceive.value) Color(0xFF15803D) else Gray,
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp,
                            )
                            if (receiveDetails.value.isNotBlank()) {
                                Text(receiveDetails.value, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            // Shown only while the app is not exempt from battery optimization.
                            // The one-second poll hides it again after the user grants the
                            // exemption.
                            if (!batteryAllowed.value) {
                                Surface(
                                    Modifier.clickable {
                                        // The lint suppression sits on the local intent
                                        // declaration; the intent asks the system to show the
                                        // exemption prompt for this specific package.
                                        @SuppressLint("BatteryLife")
                                        val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                            data = Uri.parse("package:${activity.packageName}")
                                        }
                                        activity.startActivity(intent)
                                    },
                                    color = Accent,
                                    shape = CardShape,
                                ) {
                                    Text("Dozvoli rad u pozadini", Modifier.padding(horizontal = 14.dp, vertical = 9.dp), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(CardShape)
                                .background(Color.White),
                        ) {
                            // A blank synced name shows a dash. The value is Gray while offline
                            // and Ink while online.
                            InfoRow(
                                "Prikaz",
                                agencyDisplay.value.name.ifBlank { "—" },
                                divider = false,
                                valueColor = if (online) Ink else Gray,
                            )
                            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                                SyncedAgencyLogo(agencyDisplay.value.logo)
                            }
                        }
                    }
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(CardShape)
                                .background(Color.White),
                        ) {
                            // Read directly from CentralApi during composition, not from state, so
                            // the value changes only when this item recomposes for some other
                            // reason.
                            InfoRow("Aktivni uređaj", CentralApi.activeDevice(activity).ifBlank { "—" }, divider = false)
                        }
                    }
                    item {
                        Column {
                            Text(ui("Poruke u historiji: ${history.size}"), color = Gray, fontSize = 12.sp)
                            // Enabled only when central mode is on and nothing is busy. Tapping it
                            // only opens the unpair confirmation; logoutPhone runs from that
                            // dialog.
                            TextButton(
                                enabled = !busy && CentralApi.enabled(activity),
                                onClick = { logoutConfirm.value = true },
                            ) {
                                Text(
                                    "Odspoji telefon",
                                    color = if (busy) Gray else Accent,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                    item {
                        // Looked up during composition each time the item is composed. A null
                        // versionName becomes empty, leaving only "Verzija ".
                        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
                        Text(
                            "Verzija $version",
                            color = Gray,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                            fontSize = 12.sp,
                        )
                    }
                }
            } else if (tab.intValue == 3) {
                // Receives this content column's scope and the activity; the review page owns the
                // rest of its layout.
                RegistrationReviewScreen(this, activity)
            } else if (tab.intValue == 1) {
                Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp)
                            .clip(RoundedCornerShape(28.dp))
                            .background(Color(0xFFE9ECF2)).padding(3.dp)
                    ) {
                        // Builds a two-segment toggle from pairs of filter value and label. The
                        // segment whose value equals sentOnly is filled with Accent and gets white
                        // icon and text.
                        listOf(true to "Poslane", false to "Sva historija").forEach { (filter, label) ->
                            Surface(
                                onClick = { sentOnly.value = filter },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(25.dp),
                                color = if (sentOnly.value == filter) Accent else Color.Transparent,
                            ) {
                                Row(
                                    modifier = Modifier.padding(vertical = 13.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        if (filter) Icons.Filled.Sms else Icons.Filled.History,
                                        contentDescription = null,
                                        tint = if (sentOnly.value == filter) Color.White else Gray,
                                        modifier = Modifier.size(21.dp),
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(ui(label), color = if (sentOnly.value == filter) Color.White else Color(0xFF4F5667), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                }
                            }
                        }
                        // Enabled only when the current filter shows at least one entry. The same
                        // predicate appears again in the tint and in displayedHistory, so all
                        // three must change together.
                        IconButton(
                            onClick = { clearHistoryConfirm.value = sentOnly.value },
                            enabled = !busy && history.any { !(sentOnly.value && it.status != "sent") },
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Delete,
                                contentDescription = if (sentOnly.value) "Isprazni poslane poruke" else "Isprazni historiju",
                                modifier = Modifier.size(23.dp),
                                tint = if (busy || !history.any { !(sentOnly.value && it.status != "sent") }) Gray else Accent,
                            )
                        }
                    }
                    // Keeps an entry unless sentOnly is on and its status is not "sent". For
                    // example, statuses "sent", "sent" and any other value give two rows with
                    // sentOnly on and three rows with it off.
                    val displayedHistory = history.filter { !(sentOnly.value && it.status != "sent") }
                    LazyColumn(
                        Modifier.weight(1f),
                        contentPadding = PaddingValues(vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        // When the filter leaves nothing, a single placeholder item is shown and
                        // the keyed items below add no rows.
                        if (displayedHistory.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(34.dp), contentAlignment = Alignment.Center) { Text("Nema poruka u historiji.", color = Gray, fontSize = 14.sp) } }
                        // Keyed by entry id, so ids must be unique within the filtered list,
                        // because LazyColumn rejects duplicate keys. Tapping a row opens the
                        // detail dialog.
                        items(displayedHistory, key = { it.id }) { entry ->
                            Surface(
                                onClick = { detail.value = entry },
                                modifier = Modifier.fillMaxWidth(),
                                shape = CardShape,
                                color = Color.White,
                            ) {
                                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(entry.name, color = Ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                    Text(entry.phone, color = Gray, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            } else {
                // The home page gets connectionAlive instead of the raw online flag. onSelectAll
                // clears before adding every job id, and onToggle adds an id only if it is absent,
                // so selectedIds never holds duplicates. This matters because the send
                // confirmation counts selectedIds.size.
                ReadyInbox(
                    jobs = jobs,
                    selectedIds = selectedIds,
                    busy = busy,
                    online = connectionAlive,
                    state = messageListState,
                    onSelectAll = {
                        selectedIds.clear()
                        selectedIds.addAll(jobs.map { it.id })
                    },
                    onDeselectAll = { selectedIds.clear() },
                    onToggle = { id, enabled ->
                        if (enabled && id !in selectedIds) selectedIds.add(id)
                        if (!enabled) selectedIds.remove(id)
                    },
                    onPreview = { previewJob.value = it },
                    onClear = { clearConfirm.value = true },
                    onSend = { confirm.value = true },
                )
            }
        }

        // Bottom navigation
        Row(
            Modifier
                .fillMaxWidth()
                .height(68.dp)
                .background(Ink),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Tapping any item clears showConnection, which would otherwise keep the settings page
            // on top. Items show as selected only while showConnection is off, except "Postavke",
            // which is selected in either case.
            NavigationItem("Početna", Icons.Filled.DirectionsCar, tab.intValue == 0 && !showConnection) { tab.intValue = 0; onShowConnection(false) }
            NavigationItem("Poruke", Icons.Filled.Sms, tab.intValue == 1 && !showConnection) { tab.intValue = 1; onShowConnection(false) }
            // Present only while review is enabled. The effect keyed on reviewEnabledValue moves
            // the screen off tab 3 when review is switched off.
            if (reviewEnabled.value) {
                NavigationItem(
                    "Obnove",
                    Icons.Filled.History,
                    tab.intValue == 3 && !showConnection,
                ) { tab.intValue = 3; onShowConnection(false) }
            }
            if (scannerEnabled.value) {
                // Never marked selected, because it starts a separate activity instead of changing
                // the tab.
                NavigationItem("Skener", Icons.Filled.CameraAlt, selected = false) {
                    activity.startActivity(Intent(activity, DocumentScannerActivity::class.java))
                }
            }
            NavigationItem("Postavke", Icons.Filled.Settings, tab.intValue == 2 || showConnection) { tab.intValue = 2; onShowConnection(false) }
        }
    }

    // A read-only list of every ready job, whether selected or not. Its height is capped at 520dp,
    // and longer lists scroll inside the dialog.
    if (previewAll.value) {
        AlertDialog(
            onDismissRequest = { previewAll.value = false },
            confirmButton = { TextButton({ previewAll.value = false }) { Text(ui("Zatvori")) } },
            title = { Text(ui("Spremne poruke (${jobs.size})")) },
            text = {
                LazyColumn(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    if (jobs.isEmpty()) item { Text(ui("Nema spremnih poruka u ovom prikazu."), color = Gray, fontSize = 12.sp) }
                    // Keyed by job id, which must be unique within jobs.
                    items(jobs, key = { it.id }) { job ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(job.name, color = Ink, fontWeight = FontWeight.Bold)
                            Text(job.phone, color = Gray, fontSize = 12.sp)
                            Text(job.message, fontSize = 13.sp)
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }

    // Opened by the inbox preview callback. A non-null job means the dialog is visible, and both
    // the OK button and dismissal set it back to null.
    previewJob.value?.let { job ->
        AlertDialog(
            onDismissRequest = { previewJob.value = null },
            confirmButton = { TextButton({ previewJob.value = null }) { Text("OK") } },
            title = { Text(job.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(job.phone, fontSize = 12.sp)
                    Text(job.message, fontSize = 14.sp, lineHeight = 21.sp)
                    Text(ui("Tekst poruke mijenja se u Windows aplikaciji prije pripreme naloga."), color = Gray, fontSize = 12.sp)
                }
            },
        )
    }

    // Confirmation for clearReceived. The flag is cleared before the call, so the dialog leaves on
    // the same frame the action starts.
    if (clearConfirm.value) {
        AlertDialog(
            onDismissRequest = { clearConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    clearConfirm.value = false
                    activity.clearReceived()
                }) { Text(ui("Obriši primljene")) }
            },
            dismissButton = { TextButton({ clearConfirm.value = false }) { Text(ui("Odustani")) } },
            title = { Text(ui("Obrisati preuzete radne naloge?")) },
            text = { Text(ui("Nalozi koji nisu poslani bit će uklonjeni sa ovog telefona. Već poslane poruke ostaju u historiji.")) },
        )
    }

    // Sets fastReceive to false locally before logoutPhone, so the switch shows off at once. The
    // one-second poll then replaces it with whatever value is stored in preferences.
    if (logoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { logoutConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    logoutConfirm.value = false
                    fastReceive.value = false
                    activity.logoutPhone()
                }) { Text(ui("Odspoji")) }
            },
            dismissButton = {
                TextButton({ logoutConfirm.value = false }) { Text(ui("Ostani povezan")) }
            },
            title = { Text(ui("Odspojiti ovaj telefon?")) },
            text = {
                Text(
                    ui("Lokalna veza na PC, personalizacija i tajna ovog uređaja bit će uklonjeni. Preuzeti nalozi ostaju nepromijenjeni.")
                )
            },
        )
    }

    // onlySent is the filter captured when the delete button was tapped. It selects both the
    // dialog texts and the scope passed to clearMessageHistory.
    clearHistoryConfirm.value?.let { onlySent ->
        AlertDialog(
            onDismissRequest = { clearHistoryConfirm.value = null },
            confirmButton = {
                TextButton(onClick = {
                    clearHistoryConfirm.value = null
                    activity.clearMessageHistory(onlySent)
                }) { Text(ui("Isprazni")) }
            },
            dismissButton = {
                TextButton({ clearHistoryConfirm.value = null }) { Text(ui("Odustani")) }
            },
            title = { Text(ui(if (onlySent) "Isprazni poslane poruke?" else "Isprazni historiju?")) },
            text = {
                Text(
                    ui(
                        if (onlySent)
                            "Sve poslane poruke uklonit će se iz prikaza, a brojač poslanih na početnoj vratiti na nulu."
                        else
                            "Sve poruke uklonit će se iz historije, a brojač poslanih na početnoj vratiti na nulu. Primljeni nalozi na početnoj ostaju."
                    )
                )
            },
        )
    }

    // Details of one history entry, opened by tapping its row in the Poruke list. The content is
    // capped at 420dp and scrolls beyond that.
    detail.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton({ detail.value = null }) { Text("Zatvori") } },
            title = { Text(entry.name) },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    item { Text("Status: ${historyStatus(entry.status)}") }
                    item { Text("Telefon: ${entry.phone}", fontSize = 12.sp) }
                    item { Text(entry.message, fontSize = 13.sp) }
                    // Times are stored as ISO date-times; the date part is shown as dd.MM.yyyy.
                    item { Text("Pokušaj slanja: ${dateHR(entry.attempted.substringBefore('T'))} ${entry.attempted.substringAfter('T', "").take(8)}", fontSize = 12.sp) }
                    // Same split as the line above. A value without 'T' keeps the whole string as
                    // the date and gets the empty default for the time. With a time part such as
                    // 14:05:09.123, take(8) keeps 14:05:09.
                    item { Text("Poslano: ${dateHR(entry.sent.substringBefore('T'))} ${entry.sent.substringAfter('T', "").take(8)}", fontSize = 12.sp) }
                    // Maps only "delivered" and "delivery_failed" to labels; any other delivery
                    // value, including blank, shows a dash.
                    item { Text("Isporuka: ${when (entry.delivery) { "delivered" -> "Isporučeno"; "delivery_failed" -> "Nije isporučeno"; else -> "—" }}", color = Gray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                    // The operator error row is added only when the entry carries a non-blank
                    // error text.
                    if (entry.error.isNotBlank()) item { Text(ui("Operater: ${entry.error}"), color = Color(0xFFB42318), fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            },
        )
    }

    // Send confirmation. The count is selectedIds.size when the dialog composes, and the flag is
    // cleared before onSend runs, so the caller sends whatever selectedIds holds at that moment.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = false
                    onSend()
                }) { Text(ui("Pošalji")) }
            },
            dismissButton = { TextButton({ confirm.value = false }) { Text(ui("Odustani")) } },
            title = { Text(ui("Potvrda slanja")) },
            text = { Text(ui("Poslati ${selectedIds.size} SMS poruka preko SIM kartice? Operater može naplatiti slanje.")) },
        )
    }
}

/**
 * Each item takes weight 1 in the row, so the three to five visible items always split the width
 * equally. The label is passed through ui for the visible text but used raw as the icon's content
 * description. A selected item gets a darker background and Accent tint.
 */
@Composable
private fun RowScope.NavigationItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(onClick = onClick)
            .background(if (selected) Color(0xFF11253A) else Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            icon,
            contentDescription = label,
            tint = if (selected) Accent else Color(0xFF9CACBA),
            modifier = Modifier.size(26.dp),
        )
        Text(
            ui(label),
            color = if (selected) Accent else Color(0xFF9CACBA),
            fontWeight = FontWeight.Bold,
            fontSize = 10.sp,
            maxLines = 1,
        )
    }
}

/**
 * A label and value pair on one line. The label goes through ui, while the value is shown exactly
 * as given. The divider is drawn under the row by default and is switched off for single-row
 * cards.
 */
@Composable
private fun InfoRow(label: String, value: String, divider: Boolean = true, valueColor: Color = Ink) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Text(ui(label), color = Gray, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        if (divider) HorizontalDivider(color = Color(0xFFDDE8F2))
    }
}
