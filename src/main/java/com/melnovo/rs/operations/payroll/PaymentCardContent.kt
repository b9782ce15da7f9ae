/*
 * Renders one payroll payment as a card body, using the payment plus two accent colours supplied
 * at construction. Content must be called inside a Column's scope. It lays out a header row with
 * the amount and payment type on the left and the date and recorder on the right. A signature
 * section with a divider, label and image is added below only when the payment has a signature
 * URL.
 */
package com.melnovo.rs.operations.payroll

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melnovo.rs.AppDateUtils
import com.melnovo.rs.R

/**
 * accentOrange colours the amount of advance payments and accentPaleGreen colours the amount of
 * every other payment.
 */
class PaymentCardContent(
    private val pay: PayrollPayment,
    private val accentOrange: Color,
    private val accentPaleGreen: Color
) {
    /**
     * As an extension on ColumnScope, this can only be invoked from within a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(10.dp).fillMaxWidth(),
            Arrangement.Top,
            Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top
            ) {
                Column {
                    // The amount is converted with toString before being inserted into the
                    // currency_format resource.
                    Text(
                        stringResource(R.string.currency_format, pay.amount.toString()),
                        color = if (pay.isAdvance) accentOrange else accentPaleGreen,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        stringResource(if (pay.isAdvance) R.string.advance_payment else R.string.full_payment), color = Color.LightGray,
                        fontSize = 11.sp
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // take(10) passes at most the first ten characters of the date string to the
                    // formatter, and a shorter string is passed whole.
                    Text(
                        AppDateUtils.formatFromString(pay.date.take(10)), color = Color.White,
                        fontSize = 11.sp
                    )
                    Text(
                        stringResource(R.string.paid_by_format, pay.recordedBy),
                        color = Color.Gray,
                        fontSize = 10.sp
                    )
                }
            }
            // Copying the property into a local lets the compiler treat it as non-null inside the
            // branch below.
            val sig = pay.signatureUrl
            // A null or empty URL omits the divider, the label and the image together.
            if (!sig.isNullOrEmpty()) {
                HorizontalDivider(
                    Modifier.padding(vertical = 6.dp),
                    color = Color.White.copy(0.1f)
                )
                Text(
                    stringResource(R.string.my_signature),
                    color = Color.Gray,
                    fontSize = 10.sp
                )
                Spacer(Modifier.height(4.dp))
                // The image is clipped to rounded corners and drawn over a white background at
                // full width and 60dp height.
                NetworkImage(
                    sig,
                    Modifier.fillMaxWidth().height(60.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White)
                )
            }
        }
    }
}
