/*
 * Supplies fixed, parameterless pieces of UI that the create location screen places into slots of
 * larger layouts: icons, field texts and a bottom filler. Each piece is built once with
 * composableLambdaInstance and held in a field of this object, so every caller and every
 * recomposition gets the same lambda instance. The pieces read only string resources and shared
 * colors, and no call order is needed between them.
 */
package com.melnovo.rs.agency

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melnovo.rs.R

// Shared composable lambdas used by the create location screen.
internal object CreateLocationScreenLambdas {
  /**
   * The key gives this lambda a stable group identity in the Compose runtime. With tracked =
   * false, the instance does not record the scopes that invoke it, which suits a body that never
   * changes.
   */
  internal val backIcon = composableLambdaInstance(
    key = 1832474172,
    tracked = false
  ) @Composable {
    // The description comes from resources at composition time, so it follows the current locale.
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = stringResource(id = R.string.content_desc_back))
  }

  internal val navigationBarFill = composableLambdaInstance(
    key = -144577288,
    tracked = false
  ) @Composable {
    // The box is exactly as tall as the bottom navigation bar inset, and where that inset is 0 dp
    // it takes no height at all. It paints HeaderColor behind the system bar.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .windowInsetsBottomHeight(insets = WindowInsets.navigationBars)
        .background(color = HeaderColor)
    )
  }

  internal val addressLabel = composableLambdaInstance(
    key = -538865182,
    tracked = false
  ) @Composable {
    // maxLines = 1 keeps the small 12 sp label from wrapping onto a second line.
    Text(text = stringResource(id = R.string.label_search_street_address), color = Color.Gray,
        fontSize = 12.sp, maxLines = 1)
  }

  internal val addressPlaceholder = composableLambdaInstance(
    key = -1343280447,
    tracked = false
  ) @Composable {
    Text(text = stringResource(id = R.string.placeholder_start_typing_search), color =
        Color.DarkGray, fontSize = 14.sp)
  }

  internal val suggestionIcon = composableLambdaInstance(
    key = -849203285,
    tracked = false
  ) @Composable {
    // A null contentDescription keeps the icon out of accessibility, so only the surrounding
    // content is announced. The icon is fixed at 20 dp and tinted with AccentColor.
    Icon(imageVector = Icons.Default.LocationOn, contentDescription = null, modifier = Modifier
        .size(20.dp), tint = AccentColor)
  }
}
