/*
 * Immutable record of one history row, with every field besides id kept as text.
 */
package ba.izeta.autoregsms

data class HistoryEntry(val id: Int, val name: String, val phone: String, val message: String, val status: String, val attempted: String, val sent: String, val delivery: String, val error: String)
