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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melnovo.rs.R

/**
 * Holds each composable lambda of the screen that reads no outer values, so one shared instance
 * serves every composition instead of a new lambda per recomposition.
 */
public object `ComposableSingletons$AdminAllTransfersScreenKt` {
  /**
   * The number given here is the group key for this lambda and reappears in its trace call; the
   * two must stay equal, and each lambda needs its own.
   */
  internal val `lambda$142352406`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      142352406,
      false,
      fun(__composer: Composer, `$changed`: Int) {
        // Records source positions for tooling only; this string has no effect on what is drawn.
        sourceInformation(__composer,
            """C70@2557L46,70@2552L73:AdminAllTransfersScreen.kt#vyjgb2""")
        // Skipping is allowed only when the low two bits of the flags are exactly 0b10; any other
        // value, including a forced pass, runs the body.
        if (__composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 1)) {
          if (isTraceInProgress()) {
            // The trace start and the trace end below sit inside the same branch, so every span
            // that opens is closed after the content is emitted.
            traceEventStart(142352406, `$changed`, -1,
                "com.melnovo.rs.moneytransfer.ComposableSingletons${'$'}AdminAllTransfersScreenKt.lambda${'$'}142352406.<anonymous> (AdminAllTransfersScreen.kt:70)")
          }
          Text(
            text = stringResource(R.string.admin_transfers_title, __composer, 0),
            color = Color.White,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // When skipped, the composer keeps the UI emitted last time for this group, so the title
          // text is not rebuilt.
          __composer.skipToGroupEnd()
        }
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$2060913431`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      2060913431,
      false,
      fun(__composer: Composer, `$changed`: Int) {
        sourceInformation(__composer,
            """C74@2899L29,74@2869L80:AdminAllTransfersScreen.kt#vyjgb2""")
        if (__composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(2060913431, `$changed`, -1,
                "com.melnovo.rs.moneytransfer.ComposableSingletons${'$'}AdminAllTransfersScreenKt.lambda${'$'}2060913431.<anonymous> (AdminAllTransfersScreen.kt:74)")
          }
          Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.back, __composer, 0),
            tint = Color.White,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          __composer.skipToGroupEnd()
        }
      },
  ) as Function2<Composer, Int, Unit>

  /**
   * Same content as the back icon above, but used at another place on the screen, so it keeps a
   * separate key and instance.
   */
  internal val `lambda$_1954951876`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      -1954951876,
      false,
      fun(__composer: Composer, `$changed`: Int) {
        sourceInformation(__composer,
            """C203@8630L29,203@8600L80:AdminAllTransfersScreen.kt#vyjgb2""")
        if (__composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(-1954951876, `$changed`, -1,
                "com.melnovo.rs.moneytransfer.ComposableSingletons${'$'}AdminAllTransfersScreenKt.lambda${'$'}-1954951876.<anonymous> (AdminAllTransfersScreen.kt:203)")
          }
          Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.back, __composer, 0),
            tint = Color.White,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          __composer.skipToGroupEnd()
        }
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$2004453809`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      2004453809,
      false,
      fun(__composer: Composer, `$changed`: Int) {
        sourceInformation(__composer,
            """C221@9322L58:AdminAllTransfersScreen.kt#vyjgb2""")
        if (__composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(2004453809, `$changed`, -1,
                "com.melnovo.rs.moneytransfer.ComposableSingletons${'$'}AdminAllTransfersScreenKt.lambda${'$'}2004453809.<anonymous> (AdminAllTransfersScreen.kt:221)")
          }
          // A null content description marks the search icon as decorative, so accessibility
          // services announce nothing for it.
          Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = Color(0xFF16202F),
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          __composer.skipToGroupEnd()
        }
      },
  ) as Function2<Composer, Int, Unit>

  /**
   * This lambda runs with a RowScope receiver, so it takes three arguments and must be cast to
   * Function3 rather than Function2.
   */
  internal val `lambda$916753950`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
      916753950,
      false,
      fun RowScope.(__composer: Composer, `$changed`: Int) {
        sourceInformation(__composer,
            """C388@17119L38,388@17114L64:AdminAllTransfersScreen.kt#vyjgb2""")
        // The mask is wider here because the receiver occupies the lowest parameter slot; skipping
        // still needs the checked bits to read exactly 0b0001_0000.
        if (__composer.shouldExecute(`$changed` and 0b0001_0001 != 0b0001_0000, `$changed` and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(916753950, `$changed`, -1,
                "com.melnovo.rs.moneytransfer.ComposableSingletons${'$'}AdminAllTransfersScreenKt.lambda${'$'}916753950.<anonymous> (AdminAllTransfersScreen.kt:388)")
          }
          Text(
            text = stringResource(R.string.action_cancel, __composer, 0),
            color = Color.Gray,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          __composer.skipToGroupEnd()
        }
      },
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1382272069`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      1382272069,
      false,
      fun(__composer: Composer, `$changed`: Int) {
        sourceInformation(__composer,
            """C394@17329L45,394@17324L87:AdminAllTransfersScreen.kt#vyjgb2""")
        if (__composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(1382272069, `$changed`, -1,
                "com.melnovo.rs.moneytransfer.ComposableSingletons${'$'}AdminAllTransfersScreenKt.lambda${'$'}1382272069.<anonymous> (AdminAllTransfersScreen.kt:394)")
          }
          Text(
            text = stringResource(R.string.dialog_select_period, __composer, 0),
            modifier = Modifier.padding(16.dp),
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          __composer.skipToGroupEnd()
        }
      },
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$_1054024495`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      -1054024495,
      false,
      fun(__composer: Composer, `$changed`: Int) {
        sourceInformation(__composer,
            """C556@24185L54,554@24059L345:AdminAllTransfersScreen.kt#vyjgb2""")
        if (__composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(-1054024495, `$changed`, -1,
                "com.melnovo.rs.moneytransfer.ComposableSingletons${'$'}AdminAllTransfersScreenKt.lambda${'$'}-1054024495.<anonymous> (AdminAllTransfersScreen.kt:554)")
          }
          // The copy icon is fixed at 15 dp so it stays small next to the pickup code, and unlike
          // the search icon it has a description for accessibility.
          Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = stringResource(R.string.content_desc_copy_pickup_code, __composer,
                0),
            modifier = Modifier.size(15.dp),
            tint = Color(0xFFEFB561),
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          __composer.skipToGroupEnd()
        }
      },
  ) as Function2<Composer, Int, Unit>
}
