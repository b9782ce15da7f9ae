/*
 * The arrow pops one entry off the given NavController's back stack, and the caller's action icons
 * fill the bar's trailing row, which is empty by default.
 */
package com.melnovo.rs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController

/** The top bar of a screen opened from the drawer: its title and a way back. */
@Composable
fun BackTopBar(title: String, navController: NavController, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                // The back string is the icon's spoken label, and the auto-mirrored arrow flips in
                // right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
        },
        actions = actions
    )
}
