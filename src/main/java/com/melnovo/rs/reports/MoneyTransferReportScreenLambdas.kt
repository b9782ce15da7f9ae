/*
 * Supplies composable lambdas for the money-transfer report: left and right chevrons for stepping
 * between periods, and a list item for when no transactions exist. The empty-state item is a
 * rounded, outlined Surface whose content is the separate noTransactionsCardBody lambda, which
 * puts an info icon and a short message in one row. Every property is a val in an object, so each
 * lambda is built once and the same instance reaches every caller.
 */
package com.melnovo.rs.reports

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melnovo.rs.R

object MoneyTransferReportScreenLambdas {

    /**
     * This has the same icon, label and tint as LocationReportScreenLambdas.nextPeriodIcon, but
     * the two are separate copies, so editing one leaves the other unchanged.
     */
    val nextPeriodIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = stringResource(R.string.content_desc_next_period),
                tint = textPrimary,
            )
        }

    val previousPeriodIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.ChevronLeft,
                contentDescription = stringResource(R.string.content_desc_previous_period),
                tint = textPrimary,
            )
        }

    /**
     * It takes no receiver, so it matches the plain content parameter of the Surface in
     * noTransactionsItem and can be passed to it directly.
     */
    val noTransactionsCardBody: @Composable () -> Unit =
        {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // A null contentDescription marks the icon as decorative for accessibility
                // services, since the text beside it carries the meaning.
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    tint = textSecondary,
                    modifier = Modifier.size(18.dp),
                )
                // With the 14.dp horizontal padding and the 18.dp icon, this gap places the text
                // 14 + 18 + 9 = 41.dp from the Row's left edge.
                Spacer(Modifier.width(9.dp))
                Text(
                    stringResource(R.string.no_transactions_for_agency_period),
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
        }

    /**
     * Item content shown when the list is empty: a full-width outlined card whose body is
     * noTransactionsCardBody. Object properties initialise in declaration order, so that val must
     * stay declared above this one or this one would capture null.
     */
    val noTransactionsItem: @Composable LazyItemScope.() -> Unit =
        {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = darkCard,
                border = BorderStroke(1.dp, outlineColor),
                modifier = Modifier.fillMaxWidth(),
                content = noTransactionsCardBody,
            )
        }
}
