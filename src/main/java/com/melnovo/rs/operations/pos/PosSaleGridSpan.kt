/*
 * Adapts an item-based span function to the index-based form that a lazy grid calls. The span
 * scope is passed through unchanged, and the item is read from items[index].
 */
package com.melnovo.rs.operations.pos

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PosSaleGridSpan(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
