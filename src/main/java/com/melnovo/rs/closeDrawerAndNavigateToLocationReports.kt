/*
 * Closes the navigation drawer, then opens the location reports screen.
 */
package com.melnovo.rs

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal suspend fun closeDrawerAndNavigateToLocationReports(
    drawerState: DrawerState,
    navController: NavHostController,
    lastNavigationAt: MutableState<Long>
) {
    drawerState.close()
    // Builds the route with createRoute() called with no arguments.
    navigateSafely(navController, lastNavigationAt, Screen.LocationReports.createRoute())
}
