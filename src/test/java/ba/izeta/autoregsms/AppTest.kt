package ba.izeta.autoregsms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.android.internal.telephony.ISms
import com.google.firebase.FirebaseApp
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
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
        // WorkManager started with the JVM's first test app; on a device it runs with the app's own context.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        // The active network reaches the internet (Robolectric's default one lacks the capabilities).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Compose keeps one main-thread dispatcher for the JVM, bound to the first test's Choreographer;
        // Robolectric resets the Choreographer and the looper per test, so it is pointed at this test's.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(target: Any, name: String, value: Any) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        set(main, "choreographer", Choreographer.getInstance())
        set(main.frameClock, "choreographer", Choreographer.getInstance())
        set(main, "scheduledTrampolineDispatch", false)
        set(main, "scheduledFrameDispatch", false)
        // Each test is a new process on Android: FileProvider must not keep the last test's cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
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
    fun endProcess() {
        // The test's process ends: its screens stop their heartbeats and its work is cancelled, so
        // neither starts new pings in the next test (a call already under way still finishes).
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
            .forEach { InstrumentationRegistry.getInstrumentation().callActivityOnPause(it) }
        WorkManager.getInstance(app).cancelAllWork()
        WorkManagerImpl.setDelegate(null)
        FirebaseApp.clearInstancesForTest()
    }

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

    /** Robolectric draws no frames: the screens are laid out as a frame would (lazy rows compose then). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(activity: Activity): List<SemanticsNode> =
        roots(activity).onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun SemanticsNode.words() = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    /** Every text and content description on screen, dialogs first. */
    fun texts(activity: Activity): List<String> {
        idle()
        return nodes(activity).flatMap { it.words() }
    }

    /** Clicks the index-th clickable node showing the text (list rows repeat their buttons). */
    fun click(activity: Activity, text: String, index: Int = 0) {
        idle()
        val node = nodes(activity).filter { text in it.words() && it.config.getOrNull(SemanticsActions.OnClick) != null }[index]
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
