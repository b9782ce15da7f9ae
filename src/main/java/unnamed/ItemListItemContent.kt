/*
 * Shows one quote item as an ItemListItem whose click puts that item into the detail dialog state.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melnovo.rs.QuoteItem

internal class ItemListItemContent(
    private val item: QuoteItem,
    private val showItemDetailDialog: MutableState<QuoteItem?>,
) {
    @Composable
    operator fun invoke() {

        // The outer lambda is the remember calculation and the inner one is the stored click
        // handler, rebuilt only when item changes.
        val onClick = remember(
            item,
            { { setShowItemDetailDialog(showItemDetailDialog, item) } },
        )
        ItemListItem(
            item,
            onClick,
        )
    }
}
