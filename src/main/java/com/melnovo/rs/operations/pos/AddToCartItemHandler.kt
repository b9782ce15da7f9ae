/*
 * Wraps addToCart as a PosSaleItem callback, binding the context, messages and cart state once so
 * callers pass only the item.
 */
package com.melnovo.rs.operations.pos

import android.content.Context
import androidx.compose.runtime.MutableState

class AddToCartItemHandler(
    private val context: Context,
    private val itemSoldMsg: String,
    private val msgCannotAddMore: String,
    private val msgAdded: String,
    private val cartItems: MutableState<List<PosSaleItem>>
) : (PosSaleItem) -> Unit {
    override fun invoke(item: PosSaleItem) {
        addToCart(context, itemSoldMsg, msgCannotAddMore, msgAdded, cartItems, item)
    }
}
