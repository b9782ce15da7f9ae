package com.melnovo.rs

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Helper function to navigate to the app's settings screen.
 *
 * This function closes the navigation drawer and then navigates to the [Screen.Settings]
 * route. It uses [navigateSafely] to prevent rapid-fire navigation issues.
 *
 * @param drawerState The [DrawerState] to close before navigation.
 * @param navController The [NavHostController] used to perform navigation.
 * @param lastNavigationAt A [MutableState] holding the timestamp of the last navigation to throttle rapid actions.
 */
suspend fun navigateToSettings(
    drawerState: DrawerState,
    navController: NavHostController,
    lastNavigationAt: MutableState<Long>
) {
    // The drawer is fully closed before navigateSafely runs, because close() suspends until its
    // animation completes; a cancellation there skips navigation.
    drawerState.close()
    navigateSafely(navController, lastNavigationAt, Screen.Settings.route)
}
