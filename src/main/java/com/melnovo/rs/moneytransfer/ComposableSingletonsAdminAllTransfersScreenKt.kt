@file:Suppress("EnumWhenMissingBranch", "KotlinConstantConditions", "UnnecessaryQualifiedReference",
    "UnnecessaryQualifier", "UnusedImport", "ObjectPropertyName", "ObjectLiteralToLambda",
    "RemoveRedundantQualifierName", "ArrayInDataClass", "RedundantVisibilityModifier",
    "PrivatePropertyName", "LocalVariableName", "RedundantCompanionReference",
    "ReplaceJavaStaticMethodWithKotlinAnalog", "RedundantUnitReturnType",
    "EnumNameWithUnderscores", "FunctionName", "VerbatimStringInterpolation",
    "NothingToInline", "KotlinRedundantDiagnosticSuppress", "UNCHECKED_CAST")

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

/**
 * Holds each composable lambda of the screen that reads no outer values, so one shared instance
 * serves every composition instead of a new lambda per recomposition.
 */
public object ComposableSingletonsAdminAllTransfersScreenKt {
  /**
   * The number in each name is the group key the compiled screen gave this lambda at its place in
   * AdminAllTransfersScreen.kt; each lambda keeps its own.
   */
  internal val `lambda$142352406`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.admin_transfers_title),
      color = Color.White,
    )
  }

  internal val `lambda$2060913431`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.back),
      tint = Color.White,
    )
  }

  /**
   * Same content as the back icon above, but used at another place on the screen, so it keeps a
   * separate key and instance.
   */
  internal val `lambda$_1954951876`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.back),
      tint = Color.White,
    )
  }

  internal val `lambda$2004453809`: @Composable () -> Unit = {
    // A null content description marks the search icon as decorative, so accessibility
    // services announce nothing for it.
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
  internal val `lambda$916753950`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.action_cancel),
      color = Color.Gray,
    )
  }

  internal val `lambda$1382272069`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.dialog_select_period),
      modifier = Modifier.padding(16.dp),
    )
  }

  internal val `lambda$_1054024495`: @Composable () -> Unit = {
    // The copy icon is fixed at 15 dp so it stays small next to the pickup code, and unlike
    // the search icon it has a description for accessibility.
    Icon(
      imageVector = Icons.Default.ContentCopy,
      contentDescription = stringResource(R.string.content_desc_copy_pickup_code),
      modifier = Modifier.size(15.dp),
      tint = Color(0xFFEFB561),
    )
  }
}
