/*
 * Declares an IllegalStateException subtype that carries only a message.
 */
package ba.izeta.autoregsms

class AuthenticationException(message: String) : IllegalStateException(message)
