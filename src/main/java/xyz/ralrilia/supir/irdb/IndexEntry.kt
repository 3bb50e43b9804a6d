package xyz.ralrilia.supir.irdb

import android.content.res.AssetManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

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

/**
 * Reads the IRDB data in the app's assets: irdb/index lists "brand/category/file.csv", and each
 * irdb/codes/brand/category/file.csv holds one model's functions. Emits the brands in index order.
 */
fun irdbBrands(assets: AssetManager): Flow<SBrand> = flow {
    val entries = assets.open("irdb/index").bufferedReader().useLines { lines ->
        lines.filter { it.isNotBlank() }.map { line ->
            val (brandName, modelCategory, fileName) = line.trim().split('/')
            IndexEntry(brandName, modelCategory, fileName)
        }.toList()
    }
    for ((brandName, brandEntries) in entries.groupBy { it.brandName }) {
        val categories = brandEntries.groupBy { it.modelCategory }.map { (modelCategory, categoryEntries) ->
            SCategory(modelCategory, categoryEntries.map { readModel(assets, it) })
        }
        emit(SBrand(brandName, categories))
    }
}.flowOn(Dispatchers.IO)

/**
 * Reads one model's CSV: a header, then "functionname,protocol,device,subdevice,function" rows.
 */
private fun readModel(assets: AssetManager, entry: IndexEntry): SModel {
    val path = "irdb/codes/${entry.brandName}/${entry.modelCategory}/${entry.fileName}"
    val rows = assets.open(path).bufferedReader().useLines { lines -> lines.drop(1).filter { it.isNotBlank() }.toList() }
    val functions = rows.mapIndexed { index, row ->
        val (functionName, protocol, device, subdevice, function) = row.trim().split(',')
        IRDBFunction(index.toString(), functionName, protocol, device.toLong(), subdevice.toLong(), function.toLong())
    }
    return SModel(entry.fileName.removeSuffix(".csv"), functions)
}
