/*
 * Supplies the location report's period-stepping chevron icons as composable lambdas held in an
 * object, so each is created once and every caller gets the same instance.
 */
package com.melnovo.rs.reports

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melnovo.rs.R

object LocationReportScreenLambdas {

    /**
     * stringResource runs inside the lambda body, so the label is looked up at each composition
     * rather than once at object initialisation.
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
}
