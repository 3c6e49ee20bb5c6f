/*
 * Immutable record of one SMS, whose reasonCode defaults to "registration".
 */
package ba.izeta.autoregsms

data class SmsJob(
    val id: Int,
    val name: String,
    val phone: String,
    val expiry: String,
    val message: String,
    val reasonCode: String = "registration",
    val clientRef: String = "",
)
