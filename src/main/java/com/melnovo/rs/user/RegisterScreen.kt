/*
 * Keeps each registration field in its own remembered state and builds five of the text fields
 * from a list of label, value and setter triples. The password field stays separate so it can be
 * masked. A picked image is decoded by loadProfileBitmap into profileBitmap, which both previews
 * the photo and feeds the submit step. On submit, the bitmap, if present, becomes a JPEG at
 * quality 85 and then a single-line Base64 string. repository.register then receives the trimmed
 * names, email and badge number, the untrimmed password, and that string or null. Only an error
 * result changes this screen.
 */
package com.melnovo.rs.user

import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.shipments.AuthResult
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/**
 * Registers a new account with an optional profile photo. The account then waits for an
 * administrator; MainScreen moves the user to the pending-approval screen.
 */
@Composable
fun RegisterScreen() {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    // Both the photo decoding and the registration call run in this composition-bound scope.
    val scope = rememberCoroutineScope()
    var firstName by remember { mutableStateOf("") }
    var middleName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var badgeNumber by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Held as a State object rather than a delegated var, so loadProfileBitmap can write the
    // decoded bitmap into it.
    val profileBitmap = remember { mutableStateOf<Bitmap?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // A null Uri from a cancelled pick is ignored and leaves any earlier photo in place.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { loadProfileBitmap(context, uri, profileBitmap) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(stringResource(R.string.nav_title_register), style = MaterialTheme.typography.headlineSmall)
        // No placeholder is drawn; the preview appears only after a photo is decoded.
        profileBitmap.value?.let {
            Image(it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(96.dp).clip(CircleShape))
        }
        // This button is not tied to isLoading, so a photo can still be picked while a
        // registration call is running.
        OutlinedButton(onClick = { photoPicker.launch("image/*") }) { Text(stringResource(R.string.action_choose_photo)) }
        // The triples are rebuilt on every recomposition. Each one carries the field's current
        // value and a setter that writes back to its delegated var, and forEach destructures them
        // into label id, value and change handler.
        listOf(
            Triple(R.string.label_first_name, firstName) { v: String -> firstName = v },
            Triple(R.string.label_middle_name, middleName) { v: String -> middleName = v },
            Triple(R.string.label_last_name, lastName) { v: String -> lastName = v },
            Triple(R.string.label_badge_number, badgeNumber) { v: String -> badgeNumber = v },
            Triple(R.string.label_email, email) { v: String -> email = v }
        ).forEach { (labelRes, value, onChange) ->
            OutlinedTextField(value, onChange, label = { Text(stringResource(labelRes)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        // Kept out of the list so it can use PasswordVisualTransformation, which masks the shown
        // text but not the stored value.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.label_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled only when first name, last name, email and password have non-whitespace text.
        // Middle name and badge number may stay empty, and the photo is optional.
        Button(
            onClick = {
                scope.launch {
                    isLoading = true
                    // Cleared first so a previous refusal doesn't stay visible while the new
                    // request runs.
                    errorMessage = null
                    // The photo goes to the server as base64 JPEG.
                    val imageBase64 = profileBitmap.value?.let { bmp ->
                        val out = ByteArrayOutputStream()
                        // Quality runs from 0 to 100. The compressed bytes collect in memory and
                        // are not written to a file.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
                        // NO_WRAP leaves out the line breaks that Android's default Base64 flags
                        // insert, so the result is one unbroken string.
                        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    }
                    // The argument order differs from the form. The badge number goes after the
                    // password, and the email goes before it.
                    val result = repository.register(
                        firstName.trim(), middleName.trim(), lastName.trim(), email.trim(), password, badgeNumber.trim(), imageBase64
                    )
                    // A success leaves the fields filled in and the error cleared.
                    if (result is AuthResult.Error) errorMessage = result.message
                    // Reached after either outcome, re-enabling the button.
                    isLoading = false
                }
            },
            enabled = !isLoading && firstName.isNotBlank() && lastName.isNotBlank() && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.nav_title_register))
        }
    }
}
