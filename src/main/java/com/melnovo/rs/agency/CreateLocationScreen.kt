/*
 * Edits one agency location, held as an immutable copy in state that is replaced field by field on
 * each keystroke. The street address is typed into a separate query that is geocoded after a
 * pause; picking a result copies its locality, region, country, postal code and coordinates into
 * the location. Saving sends the location, with the trimmed query as its full address, to
 * createLocation for both new and existing records. Shared icons and labels come from Lambdas
 * through slot.
 */
package com.melnovo.rs.agency

import android.location.Address
import android.location.Geocoder
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.R
import com.melnovo.rs.agency.CreateLocationScreenLambdas as Lambdas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Creates an office, or edits the one with [locationId]; the street address is looked up with the Geocoder. */
@Composable
fun CreateLocationScreen(navController: NavController, locationId: String?) {
    val agencyRepository = LocalAgencyRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up once per locationId in the list loaded at that moment. A null id, or an id not yet
    // loaded, leaves existing null, and the screen then creates a location instead of editing one.
    val existing = remember(locationId) { agencyRepository.locations.value.find { it.id == locationId } }
    // Reset whenever existing changes; a new location starts from AgencyLocation's defaults.
    var location by remember(existing) { mutableStateOf(existing ?: AgencyLocation()) }
    // Kept apart from location.fullAddress: typing only changes this query, and the location's
    // address is set from it on save or from a picked suggestion.
    var addressQuery by remember(existing) { mutableStateOf(location.fullAddress) }
    var suggestions by remember { mutableStateOf<List<Address>>(emptyList()) }
    // Set on tap and cleared only by the error callback; success does not clear it.
    var isSaving by remember { mutableStateOf(false) }
    val addressRequester = remember { BringIntoViewRequester() }

    // Looks the typed address up once typing pauses; a picked suggestion fills the address fields.
    LaunchedEffect(addressQuery) {
        // A query under three characters after trimming, such as "ab ", or one equal to the stored
        // address, clears the list. The second case stops a picked suggestion from triggering a
        // new lookup.
        if (addressQuery.trim().length < 3 || addressQuery == location.fullAddress) { suggestions = emptyList(); return@LaunchedEffect }
        // A new keystroke changes the key, which cancels this effect during the delay, so only
        // text left unchanged for 500 ms is looked up.
        delay(500)
        // At most five results are requested. The blocking Geocoder call runs on the IO
        // dispatcher, and any failure becomes an empty list.
        suggestions = withContext(Dispatchers.IO) { runCatching { Geocoder(context).getFromLocationName(addressQuery, 5) }.getOrNull().orEmpty() }
        if (suggestions.isNotEmpty()) scrollAddressIntoViewLater(addressRequester)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (existing == null) R.string.nav_title_create_location else R.string.title_edit_location)) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = slot(Lambdas.backIcon)) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = HeaderColor)
            )
        },
        bottomBar = slot(Lambdas.navigationBarFill)
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each field writes back a copy of the whole location, so the other fields keep their
            // values.
            LocationField(location.name, R.string.label_location_name) { location = location.copy(name = it) }
            LocationField(location.locationNumber, R.string.label_location_number) { location = location.copy(locationNumber = it) }
            OutlinedTextField(
                value = addressQuery,
                onValueChange = { addressQuery = it },
                label = slot(Lambdas.addressLabel),
                placeholder = slot(Lambdas.addressPlaceholder),
                modifier = Modifier.fillMaxWidth().bringIntoViewRequester(addressRequester)
                    .onFocusChanged { if (it.isFocused) scope.launch { scrollAddressIntoView(addressRequester) } }
            )
            // Rows come straight from the latest lookup and disappear once one is picked or the
            // query becomes too short.
            suggestions.forEach { address ->
                val line = address.getAddressLine(0) ?: addressQuery
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Geocoder fields that are null become empty strings; latitude and
                        // longitude are copied as given.
                        location = location.copy(fullAddress = line, city = address.locality.orEmpty(), stateProvince = address.adminArea.orEmpty(),
                            country = address.countryName.orEmpty(), zipCode = address.postalCode.orEmpty(),
                            latitude = address.latitude, longitude = address.longitude)
                        // Matching the query to the new fullAddress makes the lookup effect clear
                        // suggestions instead of searching again.
                        addressQuery = line
                        suggestions = emptyList()
                    }.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    slot(Lambdas.suggestionIcon)()
                    Text(line)
                }
            }
            // These fields stay editable after a suggestion fills them, so the user can correct
            // what the geocoder returned.
            LocationField(location.city, R.string.label_city) { location = location.copy(city = it) }
            LocationField(location.stateProvince, R.string.label_state_province) { location = location.copy(stateProvince = it) }
            LocationField(location.country, R.string.label_country) { location = location.copy(country = it) }
            LocationField(location.zipCode, R.string.label_zip_code) { location = location.copy(zipCode = it) }
            LocationField(location.managerName, R.string.label_manager_name) { location = location.copy(managerName = it) }
            LocationField(location.managerEmail, R.string.label_manager_email) { location = location.copy(managerEmail = it) }
            LocationField(location.managerPhone, R.string.label_manager_phone) { location = location.copy(managerPhone = it) }
            LocationField(location.hoursOfOperation, R.string.label_hours_of_operation) { location = location.copy(hoursOfOperation = it) }
            // Enabled only while no save is running and the name is not blank; the error callback
            // re-enables it and shows the message as a short toast.
            Button(
                onClick = {
                    isSaving = true
                    agencyRepository.createLocation(location.copy(fullAddress = addressQuery.trim()), onSuccess = {
                        if (existing == null) afterCreateLocation { navController.popBackStack() }
                        else afterCreateLocationDone { navController.popBackStack() }
                    }, onError = { isSaving = false; Toast.makeText(context, it, Toast.LENGTH_SHORT).show() })
                },
                enabled = !isSaving && location.name.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                if (isSaving) CircularProgressIndicator(Modifier.size(20.dp)) else Text(stringResource(R.string.btn_save))
            }
        }
    }
}

/**
 * A full-width, single-line text field labelled from a string resource, used for every plain
 * location field.
 */
@Composable
private fun LocationField(value: String, @StringRes label: Int, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(stringResource(label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}
