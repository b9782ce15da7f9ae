/*
 * Shows one tappable card for each generator screen, letters and flyers, and each card navigates
 * to that screen's route.
 */
package com.melnovo.rs.letter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.melnovo.rs.R
import com.melnovo.rs.Screen

/** The drawer's generators: letters and flyers. */
@Composable
fun GeneratorHubScreen(navController: NavController) {
    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_title_generator_hub)) }) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The order of this list is the order of the cards on screen; a new generator added
            // here gets a card automatically.
            listOf(Screen.LetterSystem, Screen.FlyerSystem).forEach { screen ->
                Card(onClick = { navController.navigate(screen.route) }, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The icon is optional, and its description is null because the title text
                        // next to it already labels the card.
                        screen.icon?.let { Icon(it, contentDescription = null) }
                        Text(stringResource(screen.titleResId))
                    }
                }
            }
        }
    }
}
