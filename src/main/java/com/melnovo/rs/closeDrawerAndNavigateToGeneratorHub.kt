/*
 * Closes the navigation drawer, then opens the generator hub screen.
 */
package com.melnovo.rs

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal suspend fun closeDrawerAndNavigateToGeneratorHub(
    drawerState: DrawerState,
    navController: NavHostController,
    lastNavigationAt: MutableState<Long>
) {
    // Suspends until the drawer is closed, so navigation starts only afterwards.
    drawerState.close()
    navigateSafely(navController, lastNavigationAt, Screen.GeneratorHub.route)
}
