package xyz.ralrilia.supir.irdb

/**
 * A single entry of the IRDB index.
 *
 * @property brandName The brand of the device.
 * @property modelCategory The category of the device.
 * @property fileName The name of the file.
 */
private data class IndexEntry(
    val brandName: String,
    val modelCategory: String,
    val fileName: String,
)
