/*
 * Holds ready-made composable pieces for the lost and stolen items screen's header: a close icon,
 * a back arrow and a bold title. The values live on a singleton object, so the same lambda
 * instances are reused across recompositions, and their text is resolved from string resources
 * whenever they are composed.
 */
package com.melnovo.rs.operations.pos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.melnovo.rs.R

internal object PosLostItemsScreenLambdas {
  internal val closeIcon: @Composable () -> Unit = composableLambdaInstance(1367293662,
      false) @Composable { 
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(R.string.close),
        tint = Color.White)
  } as @Composable () -> Unit

  /**
   * White back arrow that takes its content description from R.string.back_desc rather than the
   * R.string.back used on the history screen.
   */
  internal val backIcon: @Composable () -> Unit = composableLambdaInstance(440013869,
      false) @Composable { 
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription =
        stringResource(R.string.back_desc), tint = Color.White)
  } as @Composable () -> Unit

  /**
   * Bold white 18sp header text, styled like the history screen's title.
   */
  internal val title: @Composable () -> Unit = composableLambdaInstance(-1874136562,
      false) @Composable { 
    Text(text = stringResource(R.string.lost_and_stolen_items), color = Color.White, fontSize =
        18.sp, fontWeight = FontWeight.Bold)
  } as @Composable () -> Unit
}
