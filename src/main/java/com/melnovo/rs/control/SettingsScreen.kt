/*
 * Shows company, quote price, label size, printer and language settings as cards, each gated by
 * its own permission through ProtectedBlock. The cards only display values from the collected
 * settings flow. Edits happen in dialogs composed after the Scaffold: each is shown while its
 * state holder is set and hands its result, with that holder, to a save helper. The label size
 * switch writes straight to shared preferences, and the language radio launches updateUserLanguage
 * in the screen's coroutine scope.
 */
package com.melnovo.rs.control

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.AppPermission
import com.melnovo.rs.CompanySettings
import com.melnovo.rs.ItemType
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.PresetPrice
import com.melnovo.rs.R
import com.melnovo.rs.print.BluetoothDeviceMock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Settings, one card per settings permission: company details, preset quote prices, label size,
 * the three Bluetooth printers and the app language.
 */
@Composable
fun SettingsScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = repository.settings.collectAsStateWithLifecycle()
    val userProfile by repository.userProfile.collectAsStateWithLifecycle()
    val showCompanyInfoModal = remember { mutableStateOf(false) }
    val showQuoteSettingsModal = remember { mutableStateOf(false) }
    // Null hides the scan dialog. Otherwise it holds "Label", "Receipt" or "Invoice", naming the
    // printer slot the scan is for; a card's Scan button sets it, and the dialog's dismiss and
    // cancel reset it.
    val scanningPrinterType = remember { mutableStateOf<String?>(null) }
    // LabelLayoutGenerator reads this flag when it lays out a label.
    val prefs = remember { context.getSharedPreferences("rs_app_prefs", Context.MODE_PRIVATE) }
    // Read from preferences once, when first composed; after that the switch changes the state and
    // the stored value together.
    var useSmallLabel by remember { mutableStateOf(prefs.getBoolean("use_small_label", false)) }
    // Starts null, so neither language radio is selected until one is tapped during this visit.
    var language by remember { mutableStateOf<String?>(null) }

    // Each card is composed inside ProtectedBlock with the current user's role and email, so the
    // permission decides how the card is handled, and the card's title is that permission's label.
    @Composable
    fun Section(permission: AppPermission, content: @Composable () -> Unit) =
        ProtectedBlock(permission, userProfile.role, userProfile.email) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(permission.label, style = MaterialTheme.typography.titleMedium)
                    content()
                }
            }
        }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.nav_title_settings)) },
            navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) } }
        )
    }) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Section(AppPermission.SETTINGS_COMPANY_INFO) {
                val s = settings.value
                Text(s.companyName)
                // Blank parts are skipped, so a street "1 Main St" and a city "Lyon" with the rest
                // blank print "1 Main St, Lyon".
                Text(listOf(s.streetAddress, s.city, s.state, s.zipCode, s.country).filter { it.isNotBlank() }.joinToString(", "))
                Text(listOf(s.phoneNumber, s.userEmail).filter { it.isNotBlank() }.joinToString(" · "))
                TextButton(onClick = { showCompanyInfoModal.value = true }) { Text(stringResource(R.string.action_edit)) }
            }
            Section(AppPermission.SETTINGS_QUOTE_PRICES) {
                settings.value.presetPrices.forEach { Text("${it.item}: ${it.price}") }
                TextButton(onClick = { showQuoteSettingsModal.value = true }) { Text(stringResource(R.string.action_edit)) }
            }
            Section(AppPermission.SETTINGS_LABEL_SIZE) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_small_label), Modifier.weight(1f))
                    // The state is set first so the switch moves at once; apply() then stores the
                    // value without blocking.
                    Switch(useSmallLabel, { useSmallLabel = it; prefs.edit().putBoolean("use_small_label", it).apply() })
                }
            }
            Section(AppPermission.SETTINGS_PRINTER_SETUP) {
                val s = settings.value
                listOf(
                    Triple("Label", R.string.settings_printer_label, s.labelPrinterName),
                    Triple("Receipt", R.string.settings_printer_receipt, s.receiptPrinterName),
                    Triple("Invoice", R.string.settings_printer_invoice, s.invoicePrinterName)
                ).forEach { (type, titleRes, printerName) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null printer name shows the settings_printer_none string instead.
                        Text("${stringResource(titleRes)}: ${printerName ?: stringResource(R.string.settings_printer_none)}", Modifier.weight(1f))
                        TextButton(onClick = { scanningPrinterType.value = type }) { Text(stringResource(R.string.settings_scan)) }
                        // Any type other than Label and Receipt falls to the else branch and
                        // clears the invoice printer.
                        TextButton(onClick = {
                            when (type) {
                                "Label" -> clearLabelPrinter(repository, settings)
                                "Receipt" -> clearReceiptPrinter(repository, settings)
                                else -> clearInvoicePrinter(repository, settings)
                            }
                        }) { Text(stringResource(R.string.clear)) }
                    }
                }
            }
            Section(AppPermission.SETTINGS_APP_LANGUAGE) {
                listOf("en" to R.string.language_english, "fr" to R.string.language_french).forEach { (code, nameRes) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The radio is selected locally at once, while updateUserLanguage runs in
                        // the screen's scope.
                        RadioButton(language == code, onClick = { language = code; scope.launch { updateUserLanguage(repository, code) } })
                        Text(stringResource(nameRes))
                    }
                }
            }
        }
    }

    // Each dialog is composed after the Scaffold so it overlays the cards. It is given the state
    // holder that shows it, and the save helpers receive that same holder.
    if (showCompanyInfoModal.value) CompanyInfoDialog(settings.value, showCompanyInfoModal) { saveCompanyDetails(repository, it, context, showCompanyInfoModal) }
    if (showQuoteSettingsModal.value) QuotePricesDialog(settings.value.presetPrices, showQuoteSettingsModal) { savePresetPrices(repository, it, context, showQuoteSettingsModal) }
    if (scanningPrinterType.value != null) PrinterScanDialog(scanningPrinterType) { name, mac ->
        saveScannedPrinter(name, mac, repository, context, scanningPrinterType, settings)
    }
}

@Composable
private fun CompanyInfoDialog(current: CompanySettings, show: MutableState<Boolean>, onSave: (CompanySettings) -> Unit) {
    // Captured once, when the dialog enters composition, so later settings updates do not
    // overwrite what is being typed. The confirm button reads the values back by position, v[0] to
    // v[9], so this list's order must match the copy call, and adding a field means changing both.
    val fields = remember {
        listOf(
            R.string.settings_company_name to current.companyName, R.string.settings_street to current.streetAddress,
            R.string.label_city to current.city, R.string.label_state_province to current.state,
            R.string.label_zip_code to current.zipCode, R.string.label_country to current.country,
            R.string.customer_phone to current.phoneNumber, R.string.label_email to current.userEmail,
            R.string.settings_registration_number to current.registrationNumber, R.string.settings_tax_number to current.taxNumber
        ).map { (label, value) -> label to mutableStateOf(value) }
    }
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(AppPermission.SETTINGS_COMPANY_INFO.label) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                fields.forEach { (label, value) -> OutlinedTextField(value.value, { value.value = it }, label = { Text(stringResource(label)) }, singleLine = true) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val v = fields.map { it.second.value.trim() }
                onSave(current.copy(companyName = v[0], streetAddress = v[1], city = v[2], state = v[3], zipCode = v[4], country = v[5],
                    phoneNumber = v[6], userEmail = v[7], registrationNumber = v[8], taxNumber = v[9]))
            }) { Text(stringResource(R.string.btn_save)) }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.action_cancel)) } }
    )
}

/** One price per item type (the labels getPriceForItemType matches); a blank price leaves that type out. */
@Composable
private fun QuotePricesDialog(current: List<PresetPrice>, show: MutableState<Boolean>, onSave: (List<PresetPrice>) -> Unit) {
    // One field per ItemType, in entry order, prefilled with the stored price whose item matches
    // the label ignoring case, or with an empty string. A stored 25.0 shows as "25.0".
    val prices = remember {
        ItemType.entries.map { type -> type.label to mutableStateOf(current.find { it.item.equals(type.label, true) }?.price?.toString() ?: "") }
    }
    // On save, text that does not parse as a number is dropped just like blank text, so "12,5"
    // gives no entry while "12.5" gives 12.5. A type already stored keeps its id, and a new one
    // gets 0.
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(AppPermission.SETTINGS_QUOTE_PRICES.label) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The field label is the ItemType label text itself, not a string resource.
                prices.forEach { (item, price) -> OutlinedTextField(price.value, { price.value = it }, label = { Text(item) }, singleLine = true) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(prices.mapNotNull { (item, price) ->
                    price.value.trim().toDoubleOrNull()?.let { p -> PresetPrice(id = current.find { it.item.equals(item, true) }?.id ?: 0, item = item, price = p) }
                })
            }) { Text(stringResource(R.string.btn_save)) }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.action_cancel)) } }
    )
}

/** Lists the printers Bluetooth discovery finds; one is taken only once a connection to it succeeds. */
@Composable
private fun PrinterScanDialog(scanningPrinterType: MutableState<String?>, onPrinterSelected: (String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The receiver fills this as devices are found; it is a snapshot list, so each addition
    // recomposes the dialog.
    val foundDevices = remember { mutableStateListOf<BluetoothDeviceMock>() }
    // Starts true so the progress bar shows at once. The receiver is handed it too, and it is set
    // false here when discovery cannot start.
    val isScanning = remember { mutableStateOf(true) }
    // Holds the address being verified; while it is non-null, every device button is disabled and
    // the progress bar stays up.
    val verifyingDeviceAddress = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so it runs once each time the dialog enters composition. The receiver is
    // registered before discovery starts, so an early broadcast is not missed. The returned
    // FastPrinterScanningDisposable gets the context, receiver and adapter for when the dialog
    // leaves.
    DisposableEffect(Unit) {
        // Null when the Bluetooth service or adapter is missing; startDiscovery is then not
        // called, and the check below counts discovery as not started.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val receiver = FastPrinterScanningReceiver(foundDevices, isScanning)
        val filter = IntentFilter().apply { addAction(BluetoothDevice.ACTION_FOUND); addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        // Bluetooth off or no scan permission: nothing will be found.
        if (!(try { adapter?.startDiscovery() == true } catch (e: SecurityException) { false })) isScanning.value = false
        FastPrinterScanningDisposable(context, receiver, adapter)
    }
    AlertDialog(
        onDismissRequest = { scanningPrinterType.value = null },
        title = { Text(AppPermission.SETTINGS_PRINTER_SETUP.label) },
        text = {
            Column {
                if (isScanning.value || verifyingDeviceAddress.value != null) LinearProgressIndicator(Modifier.fillMaxWidth())
                // A tap records the device's address before the check is launched, which disables
                // every button so a second check cannot start alongside it.
                foundDevices.forEach { device ->
                    TextButton(enabled = verifyingDeviceAddress.value == null, onClick = {
                        verifyingDeviceAddress.value = device.address
                        // On Main: the outcome is told by a toast.
                        scope.launch(Dispatchers.Main) { verifyPrinterSelection(context, device, onPrinterSelected, verifyingDeviceAddress) }
                    }) { Text("${device.name} (${device.address})") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { scanningPrinterType.value = null }) { Text(stringResource(R.string.action_cancel)) } }
    )
}
