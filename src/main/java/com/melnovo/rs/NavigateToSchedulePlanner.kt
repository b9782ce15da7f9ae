package com.melnovo.rs

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlin.text.isBlank

/**
 * Helper function to navigate to the schedule planner screen.
 *
 * This function closes the navigation drawer and navigates to the [Screen.SchedulePlanner] route.
 * It uses `navigateSafely` to prevent rapid-fire navigation issues. The user's email is used
 * to construct the route.
 *
 * @param drawerState The [DrawerState] to close before navigation.
 * @param userProfile The current user's profile, used to get the email for the navigation route.
 * @param navController The [NavHostController] used to perform navigation.
 * @param lastNavigationAt A [MutableState] holding the timestamp of the last navigation to throttle rapid actions.
 */
suspend fun navigateToSchedulePlanner(
    drawerState: DrawerState,
    userProfile: State<UserProfile>,
    navController: NavHostController,
    lastNavigationAt: MutableState<Long>
) {
    drawerState.close()
    // The email is read after the drawer has closed, so it reflects the profile at that moment.
    val email = userProfile.value.email
    // An empty or whitespace-only email falls back to "default_user", so createRoute never gets a
    // blank id; "  " becomes "default_user".
    val userId = if (email.isBlank()) "default_user" else email
    navigateSafely(navController, lastNavigationAt, Screen.SchedulePlanner.createRoute(userId))
}
