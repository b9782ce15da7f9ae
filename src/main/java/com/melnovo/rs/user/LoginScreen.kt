/*
 * Holds the sign-in form's text, error and busy flag in remembered Compose state, and sends the
 * trimmed email and the password as typed to the repository when the button is pressed. An error
 * result puts its message under the fields. A success calls refreshSessionAfterLogin only while
 * the repository's pending-registration flag is false.
 */
package com.melnovo.rs.user

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.shipments.AuthResult
import kotlinx.coroutines.launch

/**
 * Signs in with email and password. The server's refusal is shown under the fields; on success
 * MainScreen moves the user on (home, or pending approval).
 */
@Composable
fun LoginScreen() {
    // Read from a composition local, so the screen uses whichever repository an ancestor provides.
    val repository = LocalShippingRepository.current
    // Coroutines launched here are tied to this screen's composition and are cancelled when it
    // leaves.
    val scope = rememberCoroutineScope()
    // Plain remember keeps these values across recompositions but not across a configuration
    // change.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text(stringResource(R.string.nav_title_login), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.label_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.label_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        // The error line appears only while errorMessage is non-null, and each new attempt resets
        // it first.
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled only while no request is running and both fields have non-whitespace text. A
        // second login therefore can't start until the first one has set isLoading back to false.
        Button(
            onClick = {
                scope.launch {
                    isLoading = true
                    // Cleared before the call so a message from an earlier attempt doesn't stay
                    // under the fields during a new one.
                    errorMessage = null
                    // Only the email is trimmed. Spaces in the password are sent as part of it.
                    when (val result = repository.login(email.trim(), password)) {
                        is AuthResult.Error -> errorMessage = result.message
                        // After a success with a pending registration, this screen does nothing
                        // more; no session refresh is made here.
                        AuthResult.Success -> if (!repository.pendingRegistrationState.value) refreshSessionAfterLogin(repository)
                    }
                    // Runs after whichever branch handled the result, re-enabling the button.
                    isLoading = false
                }
            },
            enabled = !isLoading && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.nav_title_login))
        }
    }
}
