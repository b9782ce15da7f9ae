package com.melnovo.rs

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Helper function to navigate to the user's profile screen.
 *
 * This function closes the navigation drawer and navigates to the [Screen.Profile] route
 * using [navigateSafely] to prevent rapid-fire navigation issues.
 *
 * @param drawerState The [DrawerState] to close before navigation.
 * @param navController The [NavHostController] used to perform navigation.
 * @param lastNavigationAt A [MutableState] holding the timestamp of the last navigation to throttle rapid actions.
 */
suspend fun navigateToProfile(
    drawerState: DrawerState,
    navController: NavHostController,
    lastNavigationAt: MutableState<Long>
) {
    // Suspends until the closing animation ends; the route is pushed only afterwards, and a
    // cancellation during the animation means no navigation.
    drawerState.close()
    navigateSafely(navController, lastNavigationAt, Screen.Profile.route)
}
