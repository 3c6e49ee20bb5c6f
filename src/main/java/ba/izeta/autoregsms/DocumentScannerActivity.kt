/*
 * Photographs one document page, checks the image and sends it to the server. The flow runs
 * capture, then a permission request if needed, then the camera writing into a single cache file,
 * then process on a worker thread. That thread prepares the image, adds it to the outbox under an
 * id and tries to upload every pending scan of the active device. status and working are Compose
 * state that the worker thread changes only through runOnUiThread, and a scan leaves the outbox
 * only after its upload request returns.
 */
package ba.izeta.autoregsms

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.util.UUID

/**
 * Photographs a page for the PC: the camera writes into a file, DocumentImageProcessor checks it,
 * PendingScanStore keeps it until the server has accepted the upload.
 */
class DocumentScannerActivity : ComponentActivity() {
    /**
     * Shown under the title and replaced by each outcome. Rejection messages and error texts are
     * shown as they come.
     */
    private var status by mutableStateOf("Uslikaj stranicu dokumenta.")
    /**
     * Set to true on the main thread before the worker starts, and back to false on every outcome,
     * so the button cannot start a second capture while one is in progress.
     */
    private var working by mutableStateOf(false)
    /**
     * Every capture writes to this same path, so each new photo overwrites the previous one.
     */
    private val photo by lazy { File(cacheDir, "scanner/page.jpg") }
    private val store by lazy { PendingScanStore(File(filesDir, "scanner-outbox")) }

    /**
     * Registered as a field so the launcher exists before the activity starts. The Boolean result
     * tells whether the camera saved an image to the given Uri.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) process() else status = "Fotografija nije snimljena."
    }
    /**
     * A grant continues straight to the camera; a refusal only changes the status text.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) takePhoto() else status = "Dozvola za kameru je potrebna za skeniranje."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiLanguage.initialize(this)
        setContent {
            Column(
                Modifier.fillMaxSize().background(Canvas).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(ui("Skener izvoda"), color = Ink, fontSize = 20.sp)
                Text(ui(status), color = Ink, fontSize = 14.sp)
                Button(
                    onClick = { capture() },
                    enabled = !working,
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                ) { Text(ui("Uslikaj")) }
            }
        }
        // Runs only on a fresh start; a recreated activity gets a non-null bundle and does not
        // open the camera again by itself.
        if (savedInstanceState == null) capture()
    }

    private fun capture() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePhoto()
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun takePhoto() {
        // The scanner subdirectory may not exist yet, and the camera cannot write into a missing
        // directory.
        photo.parentFile?.mkdirs()
        // The authority has to match a FileProvider declared for this app, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        camera.launch(FileProvider.getUriForFile(this, "ba.izeta.autoregsms.files", photo))
    }

    private fun process() {
        working = true
        status = "Provjeravam fotografiju..."
        // The image work and the network calls run off the main thread; every change to UI state
        // is posted back.
        Thread {
            try {
                // A rejected image arrives as ImageRejected and stops the run before anything is
                // stored.
                DocumentImageProcessor.prepare(photo, true)
                // The PC's request id names the scan, so the server can match it to the request.
                val requested = intent.getStringExtra("scanner_request")
                // The extra becomes the id only if it parses as a UUID. If it is missing or
                // malformed, for example "abc", a random UUID is used.
                val id = requested?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
                    ?: UUID.randomUUID().toString()
                store.add(photo, id, CentralApi.activeDevice(this), "Izvod-${LocalDate.now()}.jpg")
                // An upload failure is captured instead of thrown, so the scan already added stays
                // in the outbox for a later attempt.
                val failure = runCatching { upload() }.exceptionOrNull()
                // Runs whether the upload succeeded or failed, because the scan is already stored
                // by this point.
                ScannerRequests.consume(this)
                runOnUiThread {
                    working = false
                    if (failure == null) finish()
                    else status = "Snimak je sačuvan i bit će poslan pri sljedećem pokušaju."
                }
            } catch (rejected: ImageRejected) {
                runOnUiThread {
                    working = false
                    status = rejected.message.orEmpty()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    working = false
                    status = "Skeniranje nije završeno: ${error.message}"
                }
            }
        }.start()
    }

    /** Uploads every pending scan of the active device; an accepted scan leaves the outbox. */
    private fun upload() {
        val device = CentralApi.activeDevice(this)
        val config = CentralApi.config(this)
        store.load(device).forEach { scan ->
            val bytes = scan.file.readBytes()
            // The scan's id is sent as the idempotency key on every attempt. A retry after a lost
            // response therefore carries the same key. The size is the raw byte count, taken
            // before Base64 encoding.
            CentralApi.request(
                config,
                "/v1/scanner/upload",
                DocumentScanProtocol.payload(
                    scan.id, scan.device, device,
                    Base64.encodeToString(bytes, Base64.NO_WRAP), bytes.size.toLong(),
                ),
                idempotency = scan.id,
            )
            // Reached only when the request returned normally. The first exception ends the loop
            // and leaves that scan and all later ones for the next try.
            store.remove(scan)
        }
    }
}
