package com.melnovo.rs

import androidx.compose.material3.DrawerState

/**
 * Helper function to handle the logout process.
 *
 * This function closes the navigation drawer and then calls the provided
 * logout action to sign the user out.
 *
 * @param drawerState The [DrawerState] to close.
 * @param performLogout A lambda that executes the actual logout logic.
 */
suspend fun closeDrawerAndLogout(
    drawerState: DrawerState,
    performLogout: () -> Unit
) {
    // performLogout runs only once the drawer has finished closing, and is skipped if closing is
    // cancelled.
    drawerState.close()
    performLogout()
}
