package xyz.ralrilia.supir.irdb

import kotlinx.serialization.Serializable

/**
 * One row of an IRDB file: the function's name and what its protocol renders it from. A subdevice
 * of -1 means the protocol's default.
 *
 * @property identifier The row's index in its file, as names may repeat.
 */
@Serializable
data class IRDBFunction(
    val identifier: String,
    val functionName: String,
    val protocol: String,
    val device: Long,
    val subdevice: Long,
    val function: Long,
)
