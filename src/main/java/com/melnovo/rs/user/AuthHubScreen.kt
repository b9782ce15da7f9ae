/*
 * Centred landing column with a logo, a title, and two buttons that push the Login and Register
 * routes.
 */
package com.melnovo.rs.user

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.melnovo.rs.R
import com.melnovo.rs.Screen

/** The first screen of a signed-out user: leads to login and registration. */
@Composable
fun AuthHubScreen(navController: NavController) {
    // spacedBy with CenterVertically puts 16 dp between the children and also centres the whole
    // group vertically when it is shorter than the screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.rapidservicelogo),
            contentDescription = stringResource(R.string.pgc_logo_desc),
            modifier = Modifier.width(200.dp)
        )
        Text(stringResource(R.string.nav_title_auth_hub), style = MaterialTheme.typography.headlineSmall)
        // navigate pushes the destination onto the back stack, so Back from Login returns here.
        Button(onClick = { navController.navigate(Screen.Login.route) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.nav_title_login))
        }
        // Register is pushed the same way as Login. Its outlined style sets it apart from the
        // filled Login button.
        OutlinedButton(onClick = { navController.navigate(Screen.Register.route) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.nav_title_register))
        }
    }
}
