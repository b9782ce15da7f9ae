/*
 * Renders one point-of-sale transaction as a history card: a header with the sale time, the
 * selling employee (for admins and managers only), the total unit count and an optional shipment
 * reference, followed by one row per sold item. Each item row shows a thumbnail, the item name, a
 * badge for the sale's payment method and the item's formatted total. Tapping a thumbnail writes
 * that item's image URI into the caller-owned selectedImageUri state, so the caller decides how
 * the image is then shown. Colours, price formatting and the employee lookup map all come from the
 * caller.
 */
package com.melnovo.rs.operations.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import com.melnovo.rs.R
import com.melnovo.rs.UserAccount
import java.text.SimpleDateFormat

/**
 * Stateless apart from the remembered click lambdas; the only state it changes is
 * selectedImageUri, which the caller owns and observes.
 */
@Composable
fun PosHistoryItemContent(
    sale: PosSaleTransaction,
    timeFormat: SimpleDateFormat,
    accentGold: Color,
    isAdminOrManager: Boolean,
    employeeMap: Map<String, UserAccount>,
    bgBlack: Color,
    accentPaleGreen: Color,
    accentOrange: Color,
    formatPrice: (Double) -> String,
    selectedImageUri: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header: time and employee on the left, item count and shipment reference on the right
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes this column take whatever width the right-hand column leaves, so a
            // long employee name is ellipsized instead of pushing the counts off the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = timeFormat.format(sale.date),
                    color = accentGold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                if (isAdminOrManager) {
                    // The lookup is keyed by employeeId; an id missing from the map falls back to
                    // the agent_format string showing the raw id instead of a name.
                    val user = employeeMap[sale.employeeId]
                    val name = if (user != null) "${user.firstName} ${user.lastName}" else stringResource(R.string.agent_format, sale.employeeId)
                    Text(
                        text = name,
                        color = Color.LightGray,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // Counts units, not lines: two items with quantities 3 and 1 show 4. A sale with
                // no items shows 0.
                Text(
                    text = stringResource(R.string.pos_items_count_format, sale.items.sumOf { it.quantity }), 
                    color = Color.White, 
                    fontSize = 11.sp, 
                    fontWeight = FontWeight.Medium
                )
                // An empty or whitespace-only shipmentId hides the reference line entirely.
                if (sale.shipmentId.isNotBlank()) {
                    Text(
                        text = stringResource(R.string.ref_format, sale.shipmentId),
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                }
            }
        }
        
        // White at 5% alpha gives a faint separator on the dark card background.
        Divider(modifier = Modifier.padding(vertical = 8.dp), color = Color.White.copy(alpha = 0.05f), thickness = 1.dp)

        // Rows: List products directly
        sale.items.forEach { item ->
            val onClick = remember(item) { { selectedImageUri.value = item.imageUri } }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The click lambda is remembered per item, so the same instance is reused across
                // recompositions while the item is equal. A tap on a placeholder thumbnail still
                // fires it, writing the item's null or blank imageUri into the shared state.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black)
                        .clickable(onClick = onClick),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A null, empty or whitespace-only URI shows the placeholder icon instead of
                    // starting an image load.
                    if (!item.imageUri.isNullOrBlank()) {
                        PosAsyncImageLoader(
                            imageUri = item.imageUri,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        // No content description is given, so screen readers skip the icon; the
                        // item name beside it carries the meaning.
                        Icon(
                            imageVector = Icons.Default.Inventory2, 
                            contentDescription = null, 
                            tint = Color.DarkGray, 
                            modifier = Modifier.align(Alignment.Center).size(16.dp)
                        )
                    }
                }
                
                Spacer(modifier = Modifier.width(8.dp))
                
                // The weight gives the name all width left after the thumbnail, badge and price,
                // so only the name is truncated when space runs short.
                Text(
                    text = item.name,
                    color = Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // The badge is computed from the sale-level payment method, so every row of one
                // sale shows the same badge. CASH and MOBILE_MONEY use localized strings, and any
                // other method falls back to its label. Kotlin's uppercase() uses the invariant
                // locale, so the casing does not change with the device language.
                val methodLabel = when (sale.paymentMethod) {
                    PosPaymentMethod.CASH -> stringResource(R.string.cash)
                    PosPaymentMethod.MOBILE_MONEY -> stringResource(R.string.mobile)
                    else -> sale.paymentMethod.label
                }.uppercase()
                // Dark text on the pale green cash badge, and white text on the orange badge for
                // all other methods.
                val methodTextColor = when (sale.paymentMethod) {
                    PosPaymentMethod.CASH -> bgBlack
                    else -> Color.White
                }
                // CASH gets a pale green badge with dark text; every other method gets orange with
                // white text, matching the methodTextColor split above.
                val bgColor = if (sale.paymentMethod == PosPaymentMethod.CASH) accentPaleGreen else accentOrange

                // The background is applied before the padding, so the coloured badge covers the
                // padded area around the text.
                Text(
                    text = methodLabel,
                    color = methodTextColor,
                    fontSize = 9.sp, 
                    fontWeight = FontWeight.Black,
                    modifier = Modifier
                        .background(bgColor, RoundedCornerShape(2.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                )

                Spacer(modifier = Modifier.width(8.dp))

                // item.total goes through the caller's formatPrice first, and the result is then
                // placed into the currency_format string.
                Text(
                    text = stringResource(R.string.currency_format, formatPrice(item.total)),
                    color = accentPaleGreen,
                    fontSize = 13.sp, 
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
