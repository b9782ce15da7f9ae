/*
 * Adapts an item-based key function so it takes a list index instead.
 */
package com.melnovo.rs.operations.pos

class PosSaleListKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
