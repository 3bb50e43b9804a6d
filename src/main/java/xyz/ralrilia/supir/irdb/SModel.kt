package xyz.ralrilia.supir.irdb

import kotlinx.serialization.Serializable

/**
 * A model, named by its IRDB file ("device,subdevice"), with its IR functions
 */
@Serializable
data class SModel(val identifier: String, val functions: List<IRDBFunction>)
