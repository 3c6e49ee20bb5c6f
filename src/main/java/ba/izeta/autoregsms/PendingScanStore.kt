/*
 * Keeps queued scans in one folder as pairs of an id.jpg image and id.json metadata. load finds
 * scans only through the json files, and all three methods lock on the store instance.
 */
package ba.izeta.autoregsms

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class PendingScanStore(private val folder: File) {
    @Synchronized
    fun add(source: File, id: String, device: String, name: String): PendingScan {
        // Ids must be exactly 36 characters of hex digits and dashes, and the device must not be
        // blank.
        require(Regex("[a-fA-F0-9-]{36}").matches(id) && device.isNotBlank())
        folder.mkdirs()
        val image = File(folder, "$id.jpg")
        source.copyTo(image, overwrite = true)
        // Metadata is written to a .tmp file and moved into place atomically only after the image
        // is copied, so load never sees a .json before its image exists.
        val meta = File(folder, "$id.tmp")
        meta.writeText(
            JSONObject().put("id", id).put("device", device)
                .put("name", name).toString())
        Files.move(
            meta.toPath(), File(folder, "$id.json").toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        return PendingScan(image, id, device, name)
    }

    @Synchronized
    fun load(device: String): List<PendingScan> = folder.listFiles()
        ?.filter { it.extension == "json" }?.mapNotNull { meta ->
            try {
                val row = JSONObject(meta.readText())
                val id = row.getString("id")
                // A row whose id differs from its file name or is malformed throws, and the catch
                // skips it, as it does unreadable JSON.
                require(id == meta.nameWithoutExtension &&
                    Regex("[a-fA-F0-9-]{36}").matches(id))
                val image = File(folder, "$id.jpg")
                // Rows for another device, a blank device or a missing image yield null and stay
                // on disk.
                if (row.getString("device") == device && device.isNotBlank() && image.isFile) {
                    PendingScan(image, id, device, row.getString("name"))
                } else null
            } catch (e: Exception) { null }
        }.orEmpty()

    @Synchronized
    fun remove(item: PendingScan) {
        // Refuses to delete a file that lies outside this store's folder.
        require(item.file.parentFile?.canonicalFile == folder.canonicalFile)
        File(folder, "${item.id}.json").delete()
        item.file.delete()
    }
}
