package com.melnovo.rs

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Navigates to [route] unless the last navigation through here was less than half a second ago
 * (its time is kept in [lastNavigationAt]), so a double tap opens one screen, not two.
 */
fun navigateSafely(navController: NavHostController, lastNavigationAt: MutableState<Long>, route: String) {
    val now = System.currentTimeMillis()
    if (now - lastNavigationAt.value < 500L) return
    lastNavigationAt.value = now
    navController.navigate(route) { launchSingleTop = true }
}
