/*
 * Plain exception type whose only data is the message passed to Exception.
 */
package ba.izeta.autoregsms

class ImageRejected(message: String) : Exception(message)
