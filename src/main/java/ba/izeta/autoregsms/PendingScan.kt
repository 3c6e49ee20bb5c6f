/*
 * One queued scan: its image file plus id, device and name metadata.
 */
package ba.izeta.autoregsms

import java.io.File

data class PendingScan(
    val file: File,
    val id: String,
    val device: String,
    val name: String,
)
