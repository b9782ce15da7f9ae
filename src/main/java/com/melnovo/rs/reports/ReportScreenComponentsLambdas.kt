/*
 * Supplies a back-arrow icon as a composable lambda held in an object, so it is created once and
 * shared by every caller, with its label resolved through stringResource during composition.
 */
package com.melnovo.rs.reports

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melnovo.rs.R

object ReportScreenComponentsLambdas {

    val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = stringResource(R.string.content_desc_back),
                tint = textPrimary,
            )
        }
}
