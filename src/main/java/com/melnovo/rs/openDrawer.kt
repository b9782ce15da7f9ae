/*
 * Opens the navigation drawer; it suspends, so call it from a coroutine.
 */
package com.melnovo.rs

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
