/*
 * Closes the navigation drawer, then opens the admin access screen.
 */
package com.melnovo.rs

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal suspend fun closeDrawerAndNavigateToAdminAccess(
    drawerState: DrawerState,
    navController: NavHostController,
    lastNavigationAt: MutableState<Long>
) {
    // Suspends until the drawer is closed, so navigation starts only afterwards.
    drawerState.close()
    navigateSafely(navController, lastNavigationAt, Screen.AdminAccess.route)
}
