/*
 * Collects the signed-in profile, shows its avatar, name, role and email, and offers a button that
 * opens the system content picker filtered to images. A picked Uri goes to pickProfileImage in a
 * coroutine, together with the context, the repository and two state holders it can write: the
 * local preview bitmap and the uploading flag. The avatar prefers that preview over the bitmap
 * produced from the profile, and falls back to a generic icon when both are null. While
 * isUploading is true, a spinner shows and the picker button is disabled.
 */
package com.melnovo.rs.user

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.loadProfileBitmap
import kotlinx.coroutines.launch

/** The signed-in user's profile; a picked photo is shown at once and uploaded as the profile picture. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(navController: NavController) {
    // Supplied by a composition local, like the other user screens.
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as the State object rather than a delegated value, so it can be handed to
    // loadProfileBitmap and read through .value.
    val userProfile = repository.userProfile.collectAsStateWithLifecycle()
    // The cached picture (a local file path) is decoded off the main thread, again when it changes.
    val savedBitmap = produceState<Bitmap?>(null, userProfile.value.profilePictureUrl) { loadProfileBitmap(userProfile) }
    // Remembered without a key, so once set it stays ahead of the saved bitmap for as long as this
    // screen is composed, even after the profile picture changes.
    val localImageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // A state holder rather than a delegated var, so pickProfileImage can switch it on and off
    // from its coroutine.
    val isUploading = remember { mutableStateOf(false) }
    // GetContent hands back null when the user backs out of the picker, and nothing happens then.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { pickProfileImage(context, uri, repository, localImageBitmap, isUploading) }
    }

    // The content lambda's padding keeps the column clear of the top app bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_title_my_profile)) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // Pops one entry off the navigation stack; the label is the shared "back"
                        // string.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { padding ->
        val profile = userProfile.value
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The freshly picked preview wins over the decoded saved picture.
            val bitmap = localImageBitmap.value ?: savedBitmap.value
            if (bitmap != null) {
                // Crop fills the 120 dp square before the circular clip, so non-square photos lose
                // their edges instead of being letterboxed.
                Image(bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(120.dp).clip(CircleShape))
            } else {
                Icon(Icons.Default.AccountCircle, contentDescription = null, modifier = Modifier.size(120.dp))
            }
            // Appears only while isUploading is true.
            if (isUploading.value) CircularProgressIndicator()
            // Disabled during an upload, so a second pick can't start while the first is in
            // flight.
            OutlinedButton(onClick = { photoPicker.launch("image/*") }, enabled = !isUploading.value) {
                Text(stringResource(R.string.action_choose_photo))
            }
            Text(profile.fullName, style = MaterialTheme.typography.titleLarge)
            // The role supplies a string resource id through labelRes, which is then resolved for
            // the current locale.
            Text(stringResource(profile.role.labelRes()))
            Text(stringResource(R.string.email_label_format, profile.email))
        }
    }
}
