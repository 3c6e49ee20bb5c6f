/*
 * Each test builds MainActivity with Robolectric and clicks a button. It then takes the intent the
 * shadow activity recorded and builds the target activity from that same intent, to check what
 * that activity shows.
 */
package ba.izeta.autoregsms

import android.content.ComponentName
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Every screen the app links opens: the pairing scanner, the review tab and the document scanner. */
class ScreensTest : AppTest() {
    @Test
    fun scanButtonOpensTheQrScannerWithItsSquareViewfinder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, "Skeniraj QR kod")
        // The QR scanner is started for a result, so it is read from nextStartedActivityForResult
        // rather than nextStartedActivity.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ComponentName(app, QrCaptureActivity::class.java), started.component)
        val scanner = Robolectric.buildActivity(QrCaptureActivity::class.java, started).setup().get()
        val view = scanner.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)
        // The barcode view must use the square viewfinder class, not the library's default one.
        assertTrue(view.viewFinder is SquareQrViewfinder)
    }

    @Test
    fun reviewTabAndScannerOpenWhenTheAgencyEnablesThem() {
        // commit writes synchronously, so both flags are stored before MainActivity is built and
        // reads them.
        app.getSharedPreferences("autoreg", 0).edit()
            .putBoolean(CentralApi.SCANNER_ENABLED_KEY, true).putBoolean("server_review_enabled", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, "Obnove")
        // "Sačuvaj" is checked as the sign that the review tab rendered; on failure the message
        // lists every visible text.
        assertTrue(texts(activity).toString(), "Sačuvaj" in texts(activity))
        click(activity, "Skener")
        // The document scanner is started with a plain startActivity, not for a result.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(app, DocumentScannerActivity::class.java), started.component)
        val scanner = Robolectric.buildActivity(DocumentScannerActivity::class.java, started).setup().get()
        assertTrue("Uslikaj" in texts(scanner))
    }
}
