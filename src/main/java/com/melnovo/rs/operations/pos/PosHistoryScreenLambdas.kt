/*
 * Holds ready-made composable pieces for the POS history screen's header and search field: back
 * and close icons, a cancel label, a search icon, a search placeholder and a bold title. Each
 * piece is a property of a singleton object, so callers pass the same lambda instance on every
 * recomposition. All visible text comes from string resources at composition time, so it follows
 * the current locale.
 */
package com.melnovo.rs.operations.pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melnovo.rs.R

internal object PosHistoryScreenLambdas {
  /**
   * White back arrow whose content description comes from R.string.back, unlike the lost-items
   * screen's back icon, which reads R.string.back_desc.
   */
  internal val backIcon: @Composable () -> Unit = composableLambdaInstance(12215533,
      false) @Composable { 
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back),
        tint = Color.White)
  } as @Composable () -> Unit

  /**
   * Takes a RowScope receiver, so it only fits a row-scoped content slot; unlike the other
   * properties here it is a plain lambda that is not wrapped by composableLambdaInstance.
   */
  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel), color = Color.Gray)
  }

  internal val closeIcon: @Composable () -> Unit = composableLambdaInstance(-1178508606, false)
      @Composable { 
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(R.string.close),
        tint = Color.White)
  } as @Composable () -> Unit

  internal val searchIcon: @Composable () -> Unit = composableLambdaInstance(-1678710322,
      false) @Composable { 
    // Gray tint, matching the gray placeholder text in searchPlaceholder rather than the white
    // icons.
    Icon(imageVector = Icons.Default.Search, contentDescription = stringResource(R.string.search),
        tint = Color.Gray)
  } as @Composable () -> Unit

  /**
   * Gray hint at 14sp, smaller than the 18sp title.
   */
  internal val searchPlaceholder: @Composable () -> Unit = composableLambdaInstance(-1602871761,
      false) @Composable { 
    Text(text = stringResource(R.string.search_agent_or_shipment), color = Color.Gray, fontSize =
        14.sp)
  } as @Composable () -> Unit

  /**
   * Bold white 18sp header text, the same styling as the lost-items screen's title.
   */
  internal val title: @Composable () -> Unit = composableLambdaInstance(-1730192562,
      false) @Composable { 
    Text(text = stringResource(R.string.pos_history_reports), color = Color.White, fontSize = 18.sp,
        fontWeight = FontWeight.Bold)
  } as @Composable () -> Unit
}
