/*
 * Shows the signed-in user's name, role and email, then one card for each bottom-bar destination
 * other than Home that this NavController's graph contains. The profile comes from the repository
 * supplied through LocalShippingRepository and is collected with the lifecycle, so the screen
 * recomposes when the profile changes. The menu button only calls onMenuClick, so the caller
 * decides what opening the menu does.
 */
package com.melnovo.rs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.bottomNavScreens

/** Home of a signed-in user: who is signed in, and the bottom bar's other areas whose screens exist. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(navController: NavController, onMenuClick: () -> Unit) {
    val repository = LocalShippingRepository.current
    // collectAsStateWithLifecycle collects only while the screen is at least STARTED, so the texts
    // below show the latest profile once the screen is visible again.
    val userProfile by repository.userProfile.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_title_home)) },
                navigationIcon = {
                    IconButton(onClick = onMenuClick) {
                        Icon(Icons.Default.Menu, contentDescription = stringResource(R.string.open_menu_desc))
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(userProfile.fullName, style = MaterialTheme.typography.headlineSmall)
            // labelRes yields a string resource id, so the role appears as resource text and not
            // as its stored name.
            Text(stringResource(userProfile.role.labelRes()))
            Text(stringResource(R.string.email_label_format, userProfile.email))
            // The graph check drops any destination this graph lacks, because navigating to an
            // unknown route throws. Example: if bottomNavScreens holds Home, Scan and Users and
            // the graph has no Users node, only the Scan card is shown.
            bottomNavScreens.filter { it != Screen.Home && navController.graph.findNode(it.route) != null }.forEach { screen ->
                Card(onClick = { navController.navigate(screen.route) }, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A screen without an icon gets a text-only row. The icon has no content
                        // description because the title beside it already names the destination.
                        screen.icon?.let { Icon(it, contentDescription = null) }
                        Text(stringResource(screen.titleResId))
                    }
                }
            }
        }
    }
}
