/*
 * Turns broadcasts about sent and delivered SMS parts into outcomes recorded through
 * SmsHistory.result. When that call reports a change, it queues a ReminderWorker that needs a
 * network connection. Sent broadcasts pass the broadcast result code straight through. Successful
 * delivery broadcasts are re-read from the attached status report PDU, so only a confirmed
 * delivery or a permanent failure is recorded. Broadcasts with an unknown action, bad job or part
 * extras, or an unusable report are dropped without a trace.
 */
package ba.izeta.autoregsms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Prima rezultate slanja i isporuke pojedinih SMS dijelova, bilježi ih u
 * historiji i, kad je posao završen, zakazuje ReminderWorker uz mrežnu vezu.
 */
class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val jobId = intent.getIntExtra("jobId", -1)
        val part = intent.getIntExtra("part", -1)
        // A missing jobId reads as -1, so hasExtra tells absence apart from a real value; job 0
        // and negative part indexes are rejected too.
        if (!intent.hasExtra("jobId") || jobId == 0 || part < 0) return
        try {
            val isDelivery = intent.action == SMS_DELIVERED_ACTION
            if (!isDelivery && intent.action != "ba.izeta.autoregsms.ACTION_SMS_SENT") return
            // A failed delivery broadcast keeps its own result code, and only an OK delivery is
            // re-evaluated from the report PDU. There, any status outside the two handled cases
            // discards the broadcast.
            val result = if (isDelivery && resultCode == Activity.RESULT_OK) {
                val pdu = intent.getByteArrayExtra("pdu")
                val format = intent.getStringExtra("format") ?: return
                if (pdu == null || format != "3gpp")
                    return
                val report = SmsMessage.createFromPdu(pdu, format)
                val status = report?.takeIf { it.isStatusReportMessage }?.status ?: return
                // Status izvještaja: 0 = isporučeno, 64..127 = trajna greška, ostalo se ignoriše
                when {
                    status == 0 -> Activity.RESULT_OK
                    status in 64..127 -> 0
                    else -> return
                }
            } else resultCode
            val changed = SmsHistory.result(
                context,
                jobId,
                part,
                result,
                isDelivery,
                intent.getStringExtra("event_id") ?: "",
            )
            if (changed) {
                // All results share one unique chain: APPEND_OR_REPLACE queues this worker after
                // any pending run, or starts a new chain if the earlier run failed or was
                // cancelled.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "autoregsms-results",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    OneTimeWorkRequest.Builder(ReminderWorker::class.java)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED).build()
                        ).build()
                )
            }
        } catch (e: Exception) {
            // Any exception, including one from SmsHistory, is caught here, so the outcome
            // survives only as this log line without details.
            Log.e("AutoRegSMS", "SMS rezultat nije spremljen; potreban ručni pregled.")
        }
    }

    companion object {
        const val SMS_DELIVERED_ACTION = "ba.izeta.autoregsms.SMS_DELIVERED"
    }
}
