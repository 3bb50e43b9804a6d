package xyz.ralrilia.supir.irdb

import kotlinx.serialization.Serializable

/**
 * A device type of a brand, with its models
 */
@Serializable
data class SCategory(val name: String, val models: List<SModel>)
