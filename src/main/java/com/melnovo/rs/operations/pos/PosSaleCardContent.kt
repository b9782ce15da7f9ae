/*
 * Renders one point-of-sale transaction as a header line followed by a row for each sold item, all
 * read from the sale passed in. The caller supplies the date formatter, the accent colours and the
 * price formatter, so this code only lays data out. One piece of state, selectedImageUri, is
 * shared with the caller: tapping any item's thumbnail writes that item's image URI into it. The
 * header summarises the whole sale, and each item row repeats the sale's payment method next to
 * that item's own total.
 */
package com.melnovo.rs.operations.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat

import com.melnovo.rs.R

/**
 * Card content for one sale: an outer Column with 10.dp padding, a header Row
 * (time / shipment reference / item count), a Divider, and then one row per
 * sale item with thumbnail, name, payment label, and total.
 */
@Composable
internal fun ColumnScope.PosSaleCardContent(
    sale: PosSaleTransaction,
    timeFormat: SimpleDateFormat,
    accentGold: Color,
    accentPaleGreen: Color,
    accentOrange: Color,
    formatPrice: (Double) -> String,
    selectedImageUri: MutableState<String?>
) {
    Column(modifier = Modifier.padding(10.dp)) {
        // SpaceBetween plus the weighted middle text pins the time to the left edge and the count
        // to the right, while the shipment reference fills whatever width is left.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The formatter is passed in rather than built here, so every card shares the caller's
            // pattern and locale.
            Text(
                timeFormat.format(sale.date),
                color = accentGold, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
            // Shipment reference
            Text(
                stringResource(
                    R.string.pos_shipment_ref,
                    sale.shipmentId.ifBlank { stringResource(R.string.n_a) }
                ),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                color = Color.Gray,
                fontSize = 11.sp,
                maxLines = 1
            )
            // Quantity Tag
            Text(
                stringResource(
                    R.string.pos_items_count_format,
                    sale.items.sumOf { it.quantity }
                ),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium
            )
        }
        // Five percent white gives only a faint separator on the dark card background.
        Divider(
            modifier = Modifier.padding(vertical = 8.dp),
            thickness = 1.dp,
            color = Color.White.copy(alpha = 0.05f)
        )

        // Items are drawn in list order; an empty list leaves just the header and divider.
        sale.items.forEach { item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The onClick lambda is remembered per item, so it is rebuilt only when the item
                // changes. It writes item.imageUri as is, which may be null or blank when the item
                // has no picture.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black)
                        .clickable(
                            onClick = remember(item) { { selectedImageUri.value = item.imageUri } }
                        )
                ) {
                    // The loader runs only for a non-null, non-blank URI; otherwise a centred
                    // placeholder icon fills the 32.dp box.
                    if (!item.imageUri.isNullOrBlank()) {
                        PosAsyncImageLoader(item.imageUri, Modifier.fillMaxSize())
                    } else {
                        Icon(
                            Icons.Default.Inventory2,
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(16.dp),
                            tint = Color.DarkGray
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // The weight lets the name absorb the remaining width, so a long name ends in an
                // ellipsis instead of pushing the label and total off the row.
                Text(
                    item.name,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The label depends only on the sale, so every row of one sale shows the same
                // label. Cash and mobile money use localised strings; any other method falls back
                // to its own label property.
                val paymentLabel = when (sale.paymentMethod) {
                    PosPaymentMethod.CASH -> stringResource(R.string.cash)
                    PosPaymentMethod.MOBILE_MONEY -> stringResource(R.string.mobile)
                    else -> sale.paymentMethod.label
                }
                // Only CASH gets the pale green badge with black text. Every other method, mobile
                // money included, gets orange with white text.
                Text(
                    paymentLabel.uppercase(),
                    modifier = Modifier
                        .background(
                            if (sale.paymentMethod == PosPaymentMethod.CASH) accentPaleGreen
                            else accentOrange,
                            RoundedCornerShape(2.dp)
                        )
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color = if (sale.paymentMethod == PosPaymentMethod.CASH) Color.Black
                    else Color.White,
                    fontSize = 9.sp, fontWeight = FontWeight.Black
                )
                Spacer(Modifier.width(8.dp))
                // This is the line total for this item, not the sale total. The formatted number
                // is placed into the currency_format string resource.
                Text(
                    stringResource(R.string.currency_format, formatPrice(item.total)),
                    color = accentPaleGreen,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
