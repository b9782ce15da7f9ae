/*
 * Supplies the fixed, parameterless UI pieces of the locations map screen: top bar title and
 * action icons, search field decorations, bottom sheet handle and close icon, and the contents of
 * three action buttons. Most pieces are built once with composableLambdaInstance and kept as
 * fields, so recompositions reuse the same instance. The three button contents are RowScope
 * functions passed through asSlot, so callers receive them as plain function values instead. Every
 * visible text and description is read from string resources, and colors come from shared values
 * such as TextPrimary and TextSecondary.
 */
package com.melnovo.rs.agency

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melnovo.rs.R

// Shared composable lambdas used by the locations map screen.
internal object LocationsMapScreenLambdas {
  /**
   * The bold title uses TextPrimary, the same color as the two top bar icons below.
   */
  internal val officesTitle = composableLambdaInstance(
    key = -1192847240,
    tracked = false
  ) @Composable {
    Text(text = stringResource(id = R.string.title_agency_offices), color = TextPrimary,
        fontWeight = FontWeight.Bold)
  }

  internal val backIcon = composableLambdaInstance(
    key = 1103259961,
    tracked = false
  ) @Composable {
    // Unlike the create screen's arrow, this one is tinted with TextPrimary.
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = stringResource(id = R.string.content_desc_back), tint = TextPrimary)
  }

  internal val addLocationIcon = composableLambdaInstance(
    key = -1684390619,
    tracked = false
  ) @Composable {
    Icon(imageVector = Icons.Default.Add, contentDescription = stringResource(id = R.string.content_desc_add_location), tint = TextPrimary)
  }

  internal val navigationBarFill = composableLambdaInstance(
    key = -1214992387,
    tracked = false
  ) @Composable {
    // This matches the create screen's bottom filler but is a separate instance with its own key,
    // so the two screens do not share composition identity.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .windowInsetsBottomHeight(insets = WindowInsets.navigationBars)
        .background(color = HeaderColor)
    )
  }

  internal val searchPlaceholder = composableLambdaInstance(
    key = 1433316338,
    tracked = false
  ) @Composable {
    Text(text = stringResource(id = R.string.placeholder_search_agencies_cities), color =
        TextSecondary)
  }

  internal val searchIcon = composableLambdaInstance(
    key = 1279543283,
    tracked = false
  ) @Composable {
    Icon(imageVector = Icons.Default.Search, contentDescription = stringResource(id = R.string.content_desc_search), tint = TextSecondary)
  }

  /**
   * This uses the same Close image as the sheet's close icon, but a different description (clear
   * rather than close), so screen readers can tell the two actions apart.
   */
  internal val clearSearchIcon = composableLambdaInstance(
    key = -1618655764,
    tracked = false
  ) @Composable {
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(id = R.string.content_desc_clear), tint = TextSecondary)
  }

  /**
   * The opt-in is required because BottomSheetDefaults.DragHandle belongs to the experimental
   * Material 3 API.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  internal val sheetDragHandle = composableLambdaInstance(
    key = 168238607,
    tracked = false
  ) @Composable {
    BottomSheetDefaults.DragHandle(color = OutlineColor)
  }

  internal val closeSheetIcon = composableLambdaInstance(
    key = -1393382502,
    tracked = false
  ) @Composable {
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(id = R.string.content_desc_close), tint = TextSecondary)
  }

  /**
   * The RowScope receiver is passed explicitly along with a Composer and an Int. This lets the
   * field be typed as an ordinary function value rather than a composable lambda.
   */
  internal val deleteButtonContent: (RowScope, Composer, Int) -> Unit = asSlot(
    @Composable fun RowScope.() {
      // The icon's description and the visible label read the same action_delete string. The icon
      // is fixed at 20 dp.
      Icon(imageVector = Icons.Default.Delete, contentDescription =
          stringResource(id = R.string.action_delete), modifier = Modifier.size(20.dp))
      // The 8 dp spacer separates the icon from the label inside the row; the edit and reports
      // contents use the same gap.
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = stringResource(id = R.string.action_delete))
    }
  )

  internal val editButtonContent: (RowScope, Composer, Int) -> Unit = asSlot(
    @Composable fun RowScope.() {
      Icon(imageVector = Icons.Default.Edit, contentDescription = stringResource(id =
          R.string.action_edit), modifier = Modifier.size(20.dp))
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = stringResource(id = R.string.action_edit))
    }
  )

  internal val reportsButtonContent: (RowScope, Composer, Int) -> Unit = asSlot(
    @Composable fun RowScope.() {
      // There is no size modifier here, unlike delete and edit, so this icon keeps Icon's default
      // 24 dp size.
      Icon(imageVector = Icons.Default.Assessment, contentDescription = stringResource(id =
          R.string.content_desc_reports))
      Spacer(modifier = Modifier.width(8.dp))
      // Only this button's label is bold. Its text comes from action_view_reports, while the icon
      // description comes from content_desc_reports.
      Text(text = stringResource(id = R.string.action_view_reports), fontWeight = FontWeight.Bold)
    }
  )
}
