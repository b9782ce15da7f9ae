/*
 * Turns a per-item key function into a lookup by index over items. An index outside the list
 * throws.
 */
package com.melnovo.rs.operations.asset

internal class AssetDashboardKeyOfIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
