/*
 * Shows a pulsing logo with a status line while the app starts, and decides when to hand off to
 * the next screen through onLoadingComplete. One effect starts an update check against the
 * repository alongside a 1.5 second minimum display timer. A second effect sets a timeout flag: at
 * once when cached customers exist, or after 15 seconds otherwise. A third effect re-runs whenever
 * a gating flag changes and navigates once the timer has elapsed, no update dialog is showing, and
 * the user is logged out, data is ready, or the timeout has fired. A found update raises a dialog
 * that holds navigation until it closes, and forced updates cannot be dismissed.
 */
package com.melnovo.rs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melnovo.rs.shipments.AppUpdateInfo
import com.melnovo.rs.shipments.ShippingRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG_UPDATE = "PGC_UPDATE"

@Composable
fun SplashScreen(
    onLoadingComplete: () -> Unit,
    repository: ShippingRepository
) {
    val context = LocalContext.current
    // -----------------------------------------------------------------
    // ① ANIMATION
    // -----------------------------------------------------------------
    val infiniteTransition = rememberInfiniteTransition(label = "SplashTransition")
    // Scale runs from 0.85 to 1.0 over 1200 ms and then reverses, so one full pulse takes 2400 ms;
    // the value feeds the Image's scale modifier on every frame.
    val logoScale by infiniteTransition.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ), label = "LogoScale"
    )

    // -----------------------------------------------------------------
    // ② STATE
    // -----------------------------------------------------------------
    var isAnimationTimeMet by remember { mutableStateOf(false) }
    // Each collected flow recomposes this screen and restarts the navigation effect when it
    // changes; collection pauses while the lifecycle is below STARTED.
    val isDataFetchingComplete by repository.isDataReady.collectAsStateWithLifecycle()
    val isLoggedIn by repository.authState.collectAsStateWithLifecycle()
    val customers by repository.customers.collectAsStateWithLifecycle()
    // A non-empty customer list counts as cached data, which lets the timeout effect skip its 15
    // second wait.
    val hasLocalData = customers.isNotEmpty()

    // 15-second safety timeout
    var hasTimedOut by remember { mutableStateOf(false) }

    // -----------------------------------------------------------------
    // ③ UPDATE DIALOG STATE
    // -----------------------------------------------------------------
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var showUpdateDialog by remember { mutableStateOf(false) }

    // -----------------------------------------------------------------
    // ④ LaunchedEffect – parallel update check + animation timer
    // -----------------------------------------------------------------
    LaunchedEffect(Unit) {
        // 1. Launch update check in parallel
        launch {
            // versionName can be null, so the elvis operator gives the same fallback as the catch;
            // a missing package info or a null name both yield "1.0.0".
            val vName = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (_: Exception) {
                "1.0.0"
            } ?: "1.0.0"

            try {
                Log.d(TAG_UPDATE, "Checking updates for version: $vName")
                // A non-null result sets both the info and the dialog flag, which blocks
                // navigation; a null result leaves the dialog hidden.
                val info = repository.checkForAppUpdate(vName)
                if (info != null) {
                    updateInfo = info
                    showUpdateDialog = true
                }
            } catch (e: Exception) {
                // Failures are logged and swallowed, so a broken update check never stops the
                // splash from moving on.
                Log.e(TAG_UPDATE, "Splash check failed", e)
            }
        }

        // 2. Animation delay
        delay(1500L)
        // Because the update check runs in a child coroutine, this flag is set after 1500 ms
        // whether or not the check has finished.
        isAnimationTimeMet = true
    }

    // -----------------------------------------------------------------
    // ⑤ TIMEOUT LaunchedEffect – 15 s if no local data
    // -----------------------------------------------------------------
    LaunchedEffect(hasLocalData) {
        // When hasLocalData turns true during the wait, the effect restarts and sets the flag at
        // once; nothing shown here resets hasTimedOut to false.
        if (!hasLocalData) {
            delay(15_000L) // 15 seconds
        }
        hasTimedOut = true
    }

    // -----------------------------------------------------------------
    // ⑥ NAVIGATION LaunchedEffect
    // -----------------------------------------------------------------
    LaunchedEffect(
        isAnimationTimeMet,
        isDataFetchingComplete,
        showUpdateDialog,
        hasTimedOut,
        isLoggedIn
    ) {
        // Order matters: a logged-out user proceeds at once toward login, while a logged-in user
        // waits for data or the timeout; for example, logged in with no cache and data never ready
        // proceeds at 15 seconds.
        val shouldProceed = when {
            !isLoggedIn -> true // Login screen
            isDataFetchingComplete -> true // Data ready
            hasTimedOut -> true // Timeout
            else -> false
        }

        // Navigate only when ALL conditions are true
        if (isAnimationTimeMet && !showUpdateDialog && shouldProceed) {
            // Reached only when the 1.5 second timer, a closed update dialog and shouldProceed all
            // hold in the same run of this effect.
            onLoadingComplete()
        }
    }

    // -----------------------------------------------------------------
    // ⑦ UI
    // -----------------------------------------------------------------
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0E0E66)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
        ) {
            Image(
                painter = painterResource(id = R.drawable.pgclogo),
                contentDescription = stringResource(id = R.string.pgc_logo_desc),
                modifier = Modifier
                    .width(260.dp)
                    .wrapContentHeight()
                    .scale(logoScale),
                contentScale = ContentScale.FillWidth
            )

            // The update message wins over the others; unlike shouldProceed this ignores the
            // timeout, so after 15 seconds without data the text still reads as preparing.
            val statusText = when {
                showUpdateDialog -> stringResource(id = R.string.update_available_dots)
                !isLoggedIn || isDataFetchingComplete -> stringResource(id = R.string.ready_to_launch)
                else -> stringResource(id = R.string.preparing_logistics_data)
            }

            Text(
                text = statusText,
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }

    // -----------------------------------------------------------------
    // ⑧ UPDATE DIALOG
    // -----------------------------------------------------------------
    if (showUpdateDialog && updateInfo != null) {
        // The null check in the enclosing condition guarantees a value for this composition pass.
        val info = updateInfo!!

        // For a forced update, back presses and outside taps are ignored, so showUpdateDialog
        // stays true and navigation stays blocked.
        AlertDialog(
            onDismissRequest = { if (!info.isForceUpdate) showUpdateDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        val url = info.downloadUrl ?: ""
                        if (url.isNotBlank()) {
                            // A null or blank URL makes the button do nothing; after the browser
                            // opens, an optional update closes the dialog, letting the navigation
                            // effect proceed, while a forced one keeps it open.
                            launchBrowserUpdate(context, url)
                            if (!info.isForceUpdate) showUpdateDialog = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF16202F),
                        contentColor = Color.White
                    )
                ) {
                    Text(stringResource(id = R.string.update_now))
                }
            },
            dismissButton = {
                if (!info.isForceUpdate) {
                    // The Later button exists only for optional updates; clearing the flag
                    // restarts the navigation effect.
                    Button(
                        onClick = { showUpdateDialog = false },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Gray,
                            contentColor = Color.White
                        )
                    ) {
                        Text(stringResource(id = R.string.later))
                    }
                }
            },
            title = { Text(stringResource(id = R.string.new_update_available)) },
            text = {
                Column {
                    // info.latestVersion fills the format argument of the version string.
                    Text(stringResource(id = R.string.version_available_format, info.latestVersion))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        stringResource(id = R.string.whats_new),
                        color = Color.Gray,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        info.releaseNotes,
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        stringResource(id = R.string.tap_update_now_instruction),
                        color = Color(0xFF16202F),
                        style = MaterialTheme.typography.bodySmall
                    )

                    // The mandatory warning appears only for forced updates, matching the missing
                    // Later button and the ignored dismiss request.
                    if (info.isForceUpdate) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            stringResource(id = R.string.mandatory_update_warning),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            },
            containerColor = Color.White,
            titleContentColor = Color.Black,
            textContentColor = Color.Black
        )
    }
}

// -----------------------------------------------------------------
// Helper – open browser or show error
// -----------------------------------------------------------------
fun launchBrowserUpdate(context: Context, urlString: String) {
    try {
        val finalUrl = if (!urlString.startsWith("http")) {
            "https://$urlString"
        } else {
            urlString
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)).apply {
            // FLAG_ACTIVITY_NEW_TASK is required when the passed Context is not an Activity;
            // without it startActivity throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        // Any failure, such as no installed app handling ACTION_VIEW for the URI, is logged and
        // reported to the user as a long toast instead of crashing.
        Log.e(TAG_UPDATE, "Browser Launch Error", e)
        Toast.makeText(
            context,
            context.getString(R.string.browser_launch_error),
            Toast.LENGTH_LONG
        ).show()
    }
}
