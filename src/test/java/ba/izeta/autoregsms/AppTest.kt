package ba.izeta.autoregsms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import com.android.internal.telephony.ISms
import com.google.firebase.FirebaseApp
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager

/** Does Android's part that Robolectric leaves out, and finds what a screen shows. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun androidParts() {
        if (!workManagerReady) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "ba.izeta.autoregsms.androidx-startup")
            workManagerReady = true
        }
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
            override fun getPreferredSmsSubscription() = 1
            override fun asBinder(): IBinder = Binder()
        })
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS)
        // The app's objects outlive a test in one JVM: forget a LAN path and cached worker answers.
        LocalTransport.publicOnline()
        CloudflareProtocol.invalidate()
    }

    /** Creates an agency at the PC stand-in and pairs this phone with its QR as a scan would. */
    fun pairedAgency(agency: JSONObject = JSONObject().put("name", "Osiguranje Test")): JSONObject {
        val created = PcControl.post("/pc/agency", agency)
        CentralApi.connectBoundQr(app, PcControl.post("/pc/pairing-qr", JSONObject().put("agency_id", created.getString("agency_id"))))
        return created
    }

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds (work on other threads posts back to it). */
    fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(50)
        }
    }

    private fun roots(activity: Activity): List<ViewRootForTest> {
        fun find(view: View): List<ViewRootForTest> = if (view is ViewRootForTest) listOf(view)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it)) } else emptyList()
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        return listOfNotNull(dialog?.window?.decorView).flatMap(::find) + find(activity.window.decorView)
    }

    private fun nodes(activity: Activity): List<SemanticsNode> =
        roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun SemanticsNode.words() = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    /** Every text and content description on screen, dialogs first. */
    fun texts(activity: Activity): List<String> {
        idle()
        return nodes(activity).flatMap { it.words() }
    }

    fun click(activity: Activity, text: String) {
        idle()
        val node = nodes(activity).first { text in it.words() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Draws the activity's window into a PNG under target/screens. */
    fun screenshot(activity: Activity, name: String): File {
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File("target/screens/$name.png").apply {
            parentFile.mkdirs()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        private var workManagerReady = false
    }
}
