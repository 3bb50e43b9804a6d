package xyz.ralrilia.supir.irdb

import kotlinx.serialization.Serializable

/**
 * A brand class with name and categories
 */
@Serializable
data class SBrand(val name: String, val categories: List<SCategory>)
