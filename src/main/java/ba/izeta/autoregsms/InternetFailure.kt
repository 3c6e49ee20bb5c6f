/*
 * Exception with a reason code, a user message and an optional status.
 */
package ba.izeta.autoregsms

class InternetFailure(
    val reason: String,
    val userMessage: String,
    val status: Int? = null
) : IllegalStateException(userMessage)
