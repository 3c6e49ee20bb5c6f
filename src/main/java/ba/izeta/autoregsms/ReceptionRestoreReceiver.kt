/*
 * Re-arms background reception after a device boot or an app update by scheduling it and then
 * starting it. Any other broadcast action is ignored.
 */
package ba.izeta.autoregsms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReceptionRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in listOf(
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        BackgroundReception.schedule(context)
        BackgroundReception.start(context)
    }
}
