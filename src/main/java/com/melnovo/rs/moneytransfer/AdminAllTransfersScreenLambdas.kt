/*
 * Holds fixed composable lambdas as fields of a singleton object, so the admin transfers screen
 * can pass the same instances as slot content (title, navigation and search icons, cancel label,
 * period picker title, copy icon) instead of creating new lambdas. Each one reads text through
 * stringResource, so it can only be invoked inside composition.
 */
package com.melnovo.rs.moneytransfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melnovo.rs.R

public object AdminAllTransfersScreenLambdas {
  internal val titleText: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.admin_transfers_title),
      color = Color.White,
    )
  }

  /**
   * The content description comes from a string resource, so accessibility services announce this
   * icon as a back action.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.back),
      tint = Color.White,
    )
  }

  /**
   * Same content as the back icon above, but used on the administrators-only page, so it keeps a
   * separate instance.
   */
  internal val adminOnlyBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.back),
      tint = Color.White,
    )
  }

  /**
   * A null content description marks the search icon as decorative for accessibility services; the
   * tint is a fixed ARGB color, not a theme color.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
      tint = Color(0xFF16202F),
    )
  }

  /**
   * This lambda runs with a RowScope receiver (a button's content), so its type names RowScope
   * where the others take no receiver.
   */
  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_cancel),
      color = Color.Gray,
    )
  }

  internal val periodPickerTitle: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.dialog_select_period),
      modifier = Modifier.padding(16.dp),
    )
  }

  /**
   * At 15dp the icon is drawn smaller than Material's default 24dp icon size.
   */
  internal val copyPickupCodeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ContentCopy,
      contentDescription = stringResource(R.string.content_desc_copy_pickup_code),
      modifier = Modifier.size(15.dp),
      tint = Color(0xFFEFB561),
    )
  }
}
