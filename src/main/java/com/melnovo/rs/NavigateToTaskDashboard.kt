package com.melnovo.rs

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Helper function to navigate to the task dashboard screen.
 *
 * This function closes the drawer and navigates to the task dashboard using
 * `navigateSafely` to prevent rapid-fire navigation duplicates.
 *
 * @param drawerState The [DrawerState] to close before navigation.
 * @param navController The [NavHostController] used to perform navigation.
 * @param lastNavigationAt A [MutableState] holding the timestamp of the last navigation to throttle rapid actions.
 */
suspend fun navigateToTaskDashboard(
    drawerState: DrawerState,
    navController: NavHostController,
    lastNavigationAt: MutableState<Long>
) {
    // close() suspends until the drawer animation completes, so navigateSafely and its throttle
    // check run only after it; cancelling here prevents navigation entirely.
    drawerState.close()
    navigateSafely(
        navController = navController,
        lastNavigationAt = lastNavigationAt,
        route = Screen.TaskDashboard.route
    )
}
