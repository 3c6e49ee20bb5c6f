package ba.izeta.autoregsms

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class QrCaptureActivity : CaptureActivity() {
    /**
     * Uses the app's layout, which must hold a DecoratedBarcodeView with id zxing_barcode_scanner.
     */
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.qr_capture)
        return findViewById(R.id.zxing_barcode_scanner)
    }
}
