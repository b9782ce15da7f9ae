/*
 * Hosts the app's single Compose UI and wires session, push and permission handling around it.
 * onCreate builds the database and the shipping and agency repositories, exposes them to the UI
 * through composition locals, and shows a splash screen that crossfades to the main screen once
 * loading completes. Navigation requests from push notifications arrive through the launch intent
 * or onNewIntent into a state flow. MainScreen receives the pending request and clears it through
 * its callback. Effects keyed on login state and profile status start or end the user session,
 * sync the push token, initialise access control and ask for notification permission, while
 * onStart and onStop mark the user online or offline.
 */
package com.melnovo.rs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.melnovo.rs.agency.AgencyRepository
import com.melnovo.rs.control.AccessControl
import com.melnovo.rs.delivery.ManagerApprovalPopup
import com.melnovo.rs.localdb.AppDatabase
import com.melnovo.rs.notifications.PushNavigationRequest
import com.melnovo.rs.notifications.PushNotificationRouter
import com.melnovo.rs.notifications.PushTokenRegistrar
import com.melnovo.rs.notifications.RapidServiceMessagingService
import com.melnovo.rs.shipments.ShippingRepository
import com.melnovo.rs.ui.theme.PGCAppTheme
import com.melnovo.rs.user.UserSessionControl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * The default factory throws, so any composable that reads this outside the
 * CompositionLocalProvider below fails at once instead of silently getting a repository.
 */
val LocalShippingRepository = staticCompositionLocalOf<ShippingRepository> { 
    throw IllegalStateException("No ShippingRepository provided") 
}

/**
 * Same rule as LocalShippingRepository: reading it outside the provider throws.
 */
val LocalAgencyRepository = staticCompositionLocalOf<AgencyRepository> { 
    throw IllegalStateException("No AgencyRepository provided") 
}

class MainActivity : AppCompatActivity() {
    /**
     * Holds the navigation request from the latest push intent, with null meaning nothing is
     * pending. onCreate and onNewIntent write it, composition reads it, and MainScreen's callback
     * resets it to null.
     */
    private val pendingPushNavigation = MutableStateFlow<PushNavigationRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("AuthFlow_Log", "MainActivity: onCreate called")
        // Set before setContent so the first composition already sees a request carried by the
        // launching intent. If the intent carries none, the value is null.
        pendingPushNavigation.value = PushNotificationRouter.fromIntent(intent)
        // Notification channels are set up before any UI or push token work starts.
        RapidServiceMessagingService.createChannels(applicationContext)
        // Draw content edge-to-edge behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {
            val context = LocalContext.current.applicationContext
            // remember keeps one database and one set of repositories across recompositions. A
            // recreated activity builds new ones, because remember does not outlive the
            // composition.
            val database = remember { AppDatabase.getDatabase(context) }
            val repository = remember { ShippingRepository(context, database.pgcDao()) }
            val agencyRepo = remember { AgencyRepository(context) }
            val navController = rememberNavController()
            // collectAsStateWithLifecycle only collects while the activity is at least STARTED, so
            // these values can lag while it is in the background.
            val userProfile by repository.userProfile.collectAsStateWithLifecycle()
            val isLoggedIn by repository.authState.collectAsStateWithLifecycle()
            val pendingPushRequest by pendingPushNavigation.collectAsStateWithLifecycle()

            // State management for the main UI
            var launchState by rememberSaveable { mutableStateOf(AppLaunchState.SPLASH) }
            val showSplash = rememberSaveable { mutableStateOf(true) }

            // Re-runs whenever the profile or the login flag changes. The session starts only when
            // the user is logged in, the status matches APPROVED ignoring case (so "approved"
            // counts), and the email is not blank. Any other combination ends the session.
            // UserSessionControl's logout signal is routed into repository.logout.
            LaunchedEffect(userProfile, isLoggedIn) {
                val approved = userProfile.status.equals("APPROVED", ignoreCase = true)
                Log.d(
                    "AuthFlow_Log",
                    "MainActivity session observer: email='${userProfile.email}', approved=$approved, loggedIn=$isLoggedIn"
                )
                if (isLoggedIn && approved && userProfile.email.isNotBlank()) {
                    UserSessionControl.startSession(context, userProfile) {
                        Log.d("AuthFlow_Log", "MainActivity: onLogoutSignal received")
                        repository.logout()
                    }
                } else {
                    UserSessionControl.endSession()
                }
            }

            // Keyed on email and status rather than the whole profile, so changes to other profile
            // fields do not trigger another token sync.
            LaunchedEffect(isLoggedIn, userProfile.email, userProfile.status) {
                if (isLoggedIn && userProfile.email.isNotBlank() && userProfile.status.equals("APPROVED", ignoreCase = true)) {
                    PushTokenRegistrar.syncCurrentToken(context, userProfile.email)
                }
            }

            // Unlike the session and token effects, this one does not check for a blank email.
            // AccessControl.init runs on the IO dispatcher to keep it off the main thread.
            LaunchedEffect(isLoggedIn, userProfile.status) {
                if (isLoggedIn && userProfile.status.equals("APPROVED", ignoreCase = true)) {
                    withContext(kotlinx.coroutines.Dispatchers.IO) {
                        AccessControl.init(context)
                    }
                }
            }

            // Denied permissions are only logged. The app continues without them and does not ask
            // again in this callback.
            val permissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                val deniedPermissions = permissions.filterValues { !it }.keys
                if (deniedPermissions.isNotEmpty()) {
                    Log.w("PGC_Permissions", "Denied permissions: $deniedPermissions")
                }
            }

            // Request runtime permissions once on first composition
            LaunchedEffect(Unit) {
                // The list is mutable because the Bluetooth permissions are appended only on
                // Android 12 (API 31) and above.
                val permissionsToRequest = mutableListOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.RECORD_AUDIO
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN)
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT)
                }
                // Because the key is Unit, this runs once per composition, so a recreated activity
                // asks again for anything not yet granted.
                permissionLauncher.launch(permissionsToRequest.toTypedArray())
            }

            // Uses a separate single-permission launcher, only for POST_NOTIFICATIONS.
            val notificationPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                if (!granted) {
                    Log.w("RS_PUSH", "Notification permission was declined; inbox notifications remain available in-app.")
                }
            }

            // POST_NOTIFICATIONS is a runtime permission only from API 33, hence the version
            // check. The current grant is checked first so the dialog is not launched when it is
            // already allowed. The gate matches the token sync conditions.
            LaunchedEffect(isLoggedIn, userProfile.email, userProfile.status) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    isLoggedIn &&
                    userProfile.email.isNotBlank() &&
                    userProfile.status.equals("APPROVED", ignoreCase = true) &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }

            PGCAppTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // Provides both repositories to everything below, including SplashScreen and
                    // MainScreen, which satisfies the throwing defaults declared at the top of the
                    // file.
                    CompositionLocalProvider(
                        LocalShippingRepository provides repository,
                        LocalAgencyRepository provides agencyRepo
                    ) {
                        // Smooth Crossfade transition between Splash and Main screen
                        Crossfade(
                            targetState = launchState,
                            animationSpec = tween(durationMillis = 300),
                            label = "MainContentCrossfade",
                        ) { state ->
                            when (state) {
                                // SplashScreen's onLoadingComplete is the only place that switches
                                // launchState to MAIN. The Crossfade then fades over 300 ms.
                                AppLaunchState.SPLASH -> {
                                    Log.d("AuthFlow_Log", "MainActivity: Displaying SplashScreen")
                                    SplashScreen(
                                        onLoadingComplete = {
                                            Log.d("AuthFlow_Log", "MainActivity: SplashScreen loading complete.")
                                            launchState = AppLaunchState.MAIN
                                        },
                                        repository = repository
                                    )
                                }
                                AppLaunchState.MAIN -> {
                                    Log.d("AuthFlow_Log", "MainActivity: Displaying MainScreen")
                                    // The trailing lambda clears the pending request, so a request
                                    // MainScreen has handled is not delivered again on the next
                                    // recomposition.
                                    MainScreen(navController, pendingPushRequest) {
                                        pendingPushNavigation.value = null
                                    }
                                    // The approval popup is shown only to users who are logged in
                                    // and approved. Unlike the session effect, this does not check
                                    // for a blank email.
                                    if (isLoggedIn && userProfile.status.equals("APPROVED", ignoreCase = true)) {
                                        ManagerApprovalPopup()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when a new intent reaches an already running activity. setIntent makes later reads of
     * intent return this one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A null result is ignored here, unlike in onCreate, so an intent without a push request
        // does not discard one that is still pending.
        PushNotificationRouter.fromIntent(intent)?.let { request ->
            pendingPushNavigation.value = request
        }
    }

    /**
     * Presence follows visibility: the user is marked online on every onStart and offline on every
     * onStop.
     */
    override fun onStart() {
        super.onStart()
        UserSessionControl.setOnline()
    }

    override fun onStop() {
        super.onStop()
        UserSessionControl.setOffline()
    }
}
