/*
 * Two form screens for company assets share a header wrapper and a generic chip picker. Both edit
 * mockedAssets directly: the new-asset form appends a CompanyAsset built from its fields, and the
 * assign form swaps an AVAILABLE asset for an ASSIGNED copy. Each form then pops back. Employee
 * names for assignment come from the repository's employee flow, which is loaded on entry.
 */
package com.melnovo.rs.operations.asset

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.shipments.fetchEmployees

/**
 * Header and scrolling body for both forms: the back arrow pops the stack, and the whole column
 * scrolls, content included.
 */
@Composable
private fun AssetForm(navController: NavController, titleRes: Int, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Color(0xFF16202F)).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back), tint = Color.White) }
            Text(stringResource(titleRes), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/**
 * Single-choice chip row that wraps onto new lines; a chip is marked when its option equals
 * selected, so a null selected marks none and equal options are marked together.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChoiceChips(options: List<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option -> FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) }) }
    }
}

/** A new asset (name, serial number, cost, category, location), added to the dashboard's list as AVAILABLE. */
@Composable
fun AssetNewScreen(navController: NavController) {
    val context = LocalContext.current
    val name = remember { mutableStateOf("") }
    val serialNumber = remember { mutableStateOf("") }
    val cost = remember { mutableStateOf("") }
    // first() throws on an empty list, so both default lists must hold at least one entry.
    val category = remember { mutableStateOf(defaultAssetCategories.first()) }
    val location = remember { mutableStateOf(defaultAssetLocations.first()) }
    // Resolved during composition, because stringResource cannot be called inside the click
    // handler.
    val msgNameRequired = stringResource(R.string.asset_name_required)
    AssetForm(navController, R.string.nav_title_asset_new) {
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.asset_name)) }, singleLine = true)
        OutlinedTextField(serialNumber.value, { serialNumber.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.asset_serial_number)) }, singleLine = true)
        OutlinedTextField(cost.value, { cost.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.amount_caps)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        ChoiceChips(defaultAssetCategories, category.value, { it }) { category.value = it }
        ChoiceChips(defaultAssetLocations, location.value, { it }) { location.value = it }
        // A blank name stops with a toast; cost falls back to 0.0 when it does not parse, so
        // "12,5" or an empty field saves a cost of 0.0.
        Button(onClick = {
            if (name.value.isBlank()) { Toast.makeText(context, msgNameRequired, Toast.LENGTH_SHORT).show(); return@Button }
            mockedAssets.add(CompanyAsset(name = name.value.trim(), category = category.value, serialNumber = serialNumber.value.trim(), cost = cost.value.toDoubleOrNull() ?: 0.0, location = location.value))
            navController.popBackStack()
        }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.action_add_asset)) }
    }
}

/** Gives an available asset to a member of staff: the asset becomes ASSIGNED to that person. */
@Composable
fun AssetAssignScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val employees by repository.employees.collectAsStateWithLifecycle()
    val asset = remember { mutableStateOf<CompanyAsset?>(null) }
    val employeeName = remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition; the chips fill in as the employee flow emits.
    LaunchedEffect(Unit) { fetchEmployees(repository) }
    AssetForm(navController, R.string.nav_title_asset_assign) {
        // Only AVAILABLE assets are offered, recomputed from mockedAssets on each recomposition.
        ChoiceChips(mockedAssets.filter { it.status == AssetStatus.AVAILABLE }, asset.value, { it.name }) { asset.value = it }
        // Names are trimmed and stand in for the person, so the assignment records a name, not an
        // employee id.
        ChoiceChips(employees.map { it.fullName.trim() }, employeeName.value, { it }) { employeeName.value = it }
        // Replaces the asset found by id with a copy in the same position, keeping list order; the
        // button is enabled only when both an asset and a name are chosen.
        Button(onClick = {
            val chosen = asset.value ?: return@Button
            mockedAssets[mockedAssets.indexOfFirst { it.id == chosen.id }] = chosen.copy(status = AssetStatus.ASSIGNED, assignedTo = employeeName.value)
            navController.popBackStack()
        }, enabled = asset.value != null && employeeName.value != null, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.title_assign_asset)) }
    }
}
