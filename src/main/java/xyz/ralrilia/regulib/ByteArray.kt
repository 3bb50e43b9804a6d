package xyz.ralrilia.regulib

/**
 * The index of the first occurrence of [subArray] at or after [startIndex], or -1.
 */
fun ByteArray.indexOf(subArray: ByteArray, startIndex: Int = 0): Int =
    (startIndex.coerceAtLeast(0)..size - subArray.size).firstOrNull { index ->
        subArray.indices.all { this[index + it] == subArray[it] }
    } ?: -1
