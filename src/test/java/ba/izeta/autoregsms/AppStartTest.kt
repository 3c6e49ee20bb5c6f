/*
 * Starts MainActivity under Robolectric with no phone paired and checks that the QR scan button,
 * the connection section and the not-connected label all appear. It then requires a non-empty
 * screenshot file.
 */
package ba.izeta.autoregsms

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The start: README's start command runs this; it writes target/screens/start.png. */
class AppStartTest : AppTest() {
    @Test
    fun opensUnpairedOnTheConnectionPageWithTheScanButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = texts(activity)
        assertTrue(shown.toString(), "Skeniraj QR kod" in shown && "Veza s računarom" in shown && "Nije povezano" in shown)
        assertTrue(screenshot(activity, "start").length() > 0)
    }
}
