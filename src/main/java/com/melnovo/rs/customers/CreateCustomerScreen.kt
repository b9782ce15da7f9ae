/*
 * Collects a new customer's four text fields and saves them as a Customer with a random UUID id,
 * then returns to the previous screen. CreateCustomerScreen owns the four field states and
 * CustomerFields draws them. Both rely on the fixed order name, email, phone, address, and the
 * save button reads the states back in that same order.
 */
package com.melnovo.rs.customers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.melnovo.rs.Customer
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import java.util.UUID

/** A new customer: name (required), email, phone and address; saved through the repository. */
@Composable
fun CreateCustomerScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    // Four remembered states are created in a loop of fixed size, so each keeps its slot across
    // recompositions. Index 0 is the name, and the order must match both CustomerFields and the
    // destructuring on save.
    val fields = List(4) { remember { mutableStateOf("") } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_title_create_customer)) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back)) } }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            CustomerFields(fields)
            // Values are trimmed before saving. The button is enabled only while the name has a
            // non-space character, so a saved name is never empty. Back navigation follows
            // straight after the createCustomer call.
            Button(
                onClick = {
                    val (name, email, phone, address) = fields.map { it.value.trim() }
                    repository.createCustomer(Customer(UUID.randomUUID().toString(), name, email, phone, address))
                    navController.popBackStack()
                },
                enabled = fields[0].value.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.btn_save)) }
        }
    }
}

/** Name, email, phone and address fields, in that order. */
@Composable
fun CustomerFields(fields: List<MutableState<String>>) {
    // Label i goes with fields[i], so fields must hold at least four states. singleLine = i < 3
    // leaves only the address (index 3) multi-line.
    listOf(R.string.customer_name, R.string.label_email, R.string.customer_phone, R.string.customer_address).forEachIndexed { i, label ->
        OutlinedTextField(fields[i].value, { fields[i].value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, singleLine = i < 3)
    }
}
