/*
 * Runs MainActivity against jobs posted for a paired agency and taps through it by visible text.
 * One test previews and clears the home list. Another marks one job as sent through SmsHistory,
 * then checks the history filters, the entry's detail and the clearing of sent entries. A third
 * checks that settings show the agency's logo, name and device id, and then disconnects the phone.
 */
package ba.izeta.autoregsms

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The home list's preview and clearing, history (Poruke), and settings with the agency's branding. */
@Config(qualifiers = "h2400dp") // whole pages at once
class HomeAndSettingsTest : AppTest() {
    /**
     * Posts one job per name, all with the same phone, and a message built from the name, so each
     * screen can be checked for "Poruka za" followed by the name.
     */
    private fun jobs(agency: JSONObject, vararg names: String) = PcControl.post("/pc/jobs", JSONObject()
        .put("agency_id", agency.getString("agency_id")).put("jobs", JSONArray(names.map {
            JSONObject().put("name", it).put("phone", "+38762000000").put("message", "Poruka za $it").put("registration_expiry", "2030-01-01")
        })))

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun homeListPreviewsAllAndOneAndClearsReceivedJobs() {
        jobs(pairedAgency(), "Amra", "Edin")
        val activity = main()
        waitFor { "Edin" in texts(activity) }
        click(activity, "Vidi sve")
        assertTrue(listOf("Spremne poruke (2)", "Poruka za Amra", "Poruka za Edin").all { it in texts(activity) })
        click(activity, "Zatvori")
        click(activity, "Amra")
        assertTrue("Poruka za Amra" in texts(activity))
        click(activity, "OK")
        click(activity, "Očisti listu")
        click(activity, "Obriši primljene")
        assertEquals("Uklonjeno s početne: 2", ShadowToast.getTextOfLatestToast())
        // Clearing the received jobs empties both the visible list and the activity's jobs.
        assertTrue("0 poruka" in texts(activity) && activity.jobs.isEmpty())
    }

    @Test
    fun historyFiltersShowsAnEntryAndClearsTheSentOnes() {
        jobs(pairedAgency(), "Poslana", "Spremna")
        val ready = MobileInbox.sync(app)
        // Only the job named Poslana goes through reserve, begin and result, so only it counts as
        // sent.
        val sent = (0 until ready.length()).map(ready::getJSONObject).single { it.getString("full_name") == "Poslana" }.getInt("id")
        assertTrue(SmsHistory.reserve(app, SmsJob(sent, "Poslana", "+38762000000", "2030-01-01", "Poruka za Poslana")))
        // The value -1 equals Activity.RESULT_OK. History then shows the job as handed to the SMS
        // network, with no delivery yet.
        SmsHistory.result(app, sent, 0, -1, false, SmsHistory.begin(app, sent, 1))
        val activity = main()
        click(activity, "Poruke")
        // The default history view lists only the sent job. "Sva historija" adds the job still
        // waiting.
        assertTrue("Poslana" in texts(activity) && "Spremna" !in texts(activity))
        click(activity, "Sva historija")
        assertTrue("Spremna" in texts(activity))
        click(activity, "Poslana")
        assertTrue("Status: Predano SMS mreži" in texts(activity) && "Isporuka: —" in texts(activity))
        click(activity, "Zatvori")
        click(activity, "Poslane")
        click(activity, "Isprazni poslane poruke")
        click(activity, "Isprazni")
        assertEquals("Uklonjeno iz prikaza: 1", ShadowToast.getTextOfLatestToast())
        assertTrue("Nema poruka u historiji." in texts(activity))
    }

    @Test
    fun settingsShowTheAgencyLogoAndDeviceAndDisconnect() {
        val logo = ByteArrayOutputStream().also {
            // A solid 64 by 64 PNG, base64-encoded, is sent as the agency's logo.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF0789FF.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val agency = pairedAgency(JSONObject().put("name", "Plavo Osiguranje").put("logo", Base64.getEncoder().encodeToString(logo)))
        CentralApi.ping(app)
        val device = CentralApi.activeDevice(app)
        val activity = main()
        click(activity, "Postavke")
        // The settings page should show the agency name, the logo's description, the device id
        // from ping and the app version.
        waitFor { listOf("Plavo Osiguranje", "Logo osiguranja", device, "Verzija 1.12").all { it in texts(activity) } }
        val devices = PcControl.get("/pc/state?agency_id=${agency.getString("agency_id")}").getJSONArray("devices")
        // The PC's device list is expected to carry the name the app reads through DeviceName.
        assertTrue(devices.toString().contains("\"name\":\"${DeviceName.read(app)}\""))
        click(activity, "Odspoji telefon")
        click(activity, "Odspoji")
        waitFor { activity.status == "Odjavljen telefon. Za povezivanje skeniraj QR kod." }
        // After disconnecting, the device id is empty, the app counts as logged out and the QR
        // prompt is back.
        assertTrue(CentralApi.activeDevice(app).isEmpty() && CentralApi.loggedOut(app) && "Skeniraj QR kod" in texts(activity))
    }
}
