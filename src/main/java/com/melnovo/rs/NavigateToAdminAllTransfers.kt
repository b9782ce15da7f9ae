package com.melnovo.rs

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Helper function to navigate to the admin all transfers screen.
 *
 * This function closes the drawer and navigates to the `admin_all_transfers` route.
 * It uses `navigateSafely` to prevent rapid-fire navigation duplicates.
 *
 * @param drawerState The [DrawerState] to close before navigation.
 * @param navController The [NavHostController] used to perform navigation.
 * @param lastNavigationAt A [MutableState] holding the timestamp of the last navigation to throttle rapid actions.
 */
suspend fun navigateToAdminAllTransfers(
    drawerState: DrawerState,
    navController: NavHostController,
    lastNavigationAt: MutableState<Long>
) {
    // close() suspends until the drawer finishes closing, so navigation starts only afterwards; if
    // this coroutine is cancelled during the animation, navigation never happens.
    drawerState.close()
    navigateSafely(navController, lastNavigationAt, "admin_all_transfers")
}
