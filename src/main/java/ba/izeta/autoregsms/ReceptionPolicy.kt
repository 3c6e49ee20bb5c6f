/*
 * Decides whether background reception may run and which foreground service type to declare for a
 * given platform level.
 */
package ba.izeta.autoregsms

import android.content.pm.ServiceInfo
import android.os.Build

object ReceptionPolicy {
    fun allowed(
        loggedOut: Boolean,
        enabled: Boolean,
        internet: Boolean,
        device: String,
        token: String,
    ): Boolean = !loggedOut && enabled && internet && device.isNotBlank()

    /**
     * API 34 and later use remote messaging, API 29 to 33 use data sync, and older levels get 0.
     */
    fun serviceType(sdk: Int): Int = when {
        sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        sdk >= Build.VERSION_CODES.Q ->
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        else -> 0
    }
}
