/*
 * Turns a per-item content-type function into a lookup by index, calling it on items[index]. An
 * index outside the list throws.
 */
package com.melnovo.rs.operations.asset

internal class AssetDashboardContentTypeOfIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
