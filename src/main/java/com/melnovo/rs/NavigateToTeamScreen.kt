package com.melnovo.rs

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Helper function to navigate to the team screen using safe navigation.
 */
suspend fun navigateToTeamScreen(
    drawerState: DrawerState,
    navController: NavHostController,
    lastNavigationAt: MutableState<Long>
) {
    // Navigation runs only after close() returns; cancellation while closing skips it.
    drawerState.close()
    navigateSafely(navController, lastNavigationAt, "team_screen")
}
