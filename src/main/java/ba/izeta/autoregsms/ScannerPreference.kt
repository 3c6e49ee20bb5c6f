/*
 * Stored scanner opt-in. It reads as enabled only when the local switch (default on) and the
 * CentralApi flag (default off) are both true. Turning the switch off cancels the scanner
 * notification 901.
 */
package ba.izeta.autoregsms

import android.app.NotificationManager
import android.content.Context

object ScannerPreference {

    private const val KEY = "document_scanner_enabled"

    fun enabled(c: Context): Boolean {
        val preferences = c.getSharedPreferences("autoreg", Context.MODE_PRIVATE)
        return preferences.getBoolean(KEY, true) &&
            preferences.getBoolean(CentralApi.SCANNER_ENABLED_KEY, false)
    }

    fun setEnabled(c: Context, on: Boolean): Boolean {
        val saved = c.getSharedPreferences("autoreg", Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, on).commit()
        if (saved && !on) {
            c.getSystemService(NotificationManager::class.java).cancel(901)
        }
        return saved
    }
}
