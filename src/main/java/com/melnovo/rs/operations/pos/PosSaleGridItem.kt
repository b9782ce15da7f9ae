/*
 * Renders one cell of a lazy grid of sale items. It takes the item at the given index and
 * subtracts the quantity already in the cart from its stock. It then passes that figure, two
 * remembered callbacks, the colours and the price formatter to PosItemCardGrid. The cart and the
 * selected item are MutableState objects owned by the caller. Reading cartItems.value during
 * composition makes the cell recompose whenever the cart list is replaced.
 */
package com.melnovo.rs.operations.pos

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class PosSaleGridItem(
    private val items: List<PosSaleItem>,
    private val context: Context,
    private val itemSoldMsg: String,
    private val msgCannotAddMore: String,
    private val msgAdded: String,
    private val headerBlue: Color,
    private val cardSurface: Color,
    private val accentGold: Color,
    private val formatPrice: Function1<Double, String>,
    private val cartItems: MutableState<List<PosSaleItem>>,
    private val selectedDetailedItem: MutableState<PosSaleItem?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws for an index outside the list, so the grid's item count must equal
        // items.size.
        val item = items[index]
        // Cart entry for the same product: same non-null original id, or same name
        val totalInCart =
            cartItems.value
                .firstOrNull { posCartItem ->
                    posCartItem.originalItemId == item.originalItemId && posCartItem.originalItemId != null || posCartItem.name == item.name
                }
                ?.quantity
                ?: 0
        // Only the first matching cart entry counts, and none gives 0. For example, stock 5 with 2
        // in the cart shows 3. The result is not clamped, so it goes below zero if the cart holds
        // more than the stock.
        PosItemCardGrid(
            item = item,
            displayStock = item.stock - totalInCart,
            onAddToCart = remember(context, itemSoldMsg, msgCannotAddMore, msgAdded) {
                AddToCartItemHandler(
                    context = context,
                    itemSoldMsg = itemSoldMsg,
                    msgCannotAddMore = msgCannotAddMore,
                    msgAdded = msgAdded,
                    cartItems = cartItems
                )
            },
            onShowDetails = remember {
                SelectDetailedItemHandler(
                    selectedDetailedItem = selectedDetailedItem
                )
            },
            headerBlue = headerBlue,
            cardSurface = cardSurface,
            accentGold = accentGold,
            formatPrice = formatPrice
        )
    }
}
