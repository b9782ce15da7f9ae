/*
 * Callback that stores the given item in selectedDetailedItem, replacing any earlier selection.
 */
package com.melnovo.rs.operations.pos

import androidx.compose.runtime.MutableState

class SelectDetailedItemHandler(
    private val selectedDetailedItem: MutableState<PosSaleItem?>,
) : (PosSaleItem) -> Unit {
    override fun invoke(item: PosSaleItem) {
        selectedDetailedItem.value = item
    }
}
