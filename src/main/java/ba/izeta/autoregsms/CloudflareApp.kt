/*
 * On process start, gives CloudflareProtocol the application context and runs its test identity
 * migration before Firebase starts. It then stores the current messaging token.
 */
package ba.izeta.autoregsms

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

class CloudflareApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CloudflareProtocol.context = applicationContext
        CloudflareProtocol.migrateTestIdentity(this)
        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            CloudflarePushService.save(this, it)
        }
    }
}
