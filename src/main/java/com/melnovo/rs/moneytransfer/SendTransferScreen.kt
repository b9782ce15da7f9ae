/*
 * Builds and submits a new money transfer. Office access and the office come from currentAgency,
 * and the office fills the sender city and country once it loads. The fee fraction, fee and total
 * are recomputed on every recomposition from the typed amount, the country fields and the fee
 * table, so the summary line follows each keystroke. On submit the form is validated, a PENDING
 * transfer is built and passed to createMoneyTransfer, and navigation replaces this screen with
 * the confirmation screen. TransferField is the shared single-line input that the receive screen
 * also uses.
 */
package com.melnovo.rs.moneytransfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.melnovo.rs.LocalAgencyRepository
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.MoneyMath
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import com.melnovo.rs.TransferFee
import com.melnovo.rs.TransferStatus

/**
 * The fee fraction of a transfer: the sender country's outbound fee, else the receiver country's
 * inbound fee, else the 5% a MoneyTransfer defaults to. Country names match ignoring case and outer
 * spaces.
 */
internal fun transferFeePercentage(fees: List<TransferFee>, senderCountry: String, receiverCountry: String): Double =
    fees.find { it.countryName.trim().equals(senderCountry.trim(), ignoreCase = true) }?.outboundFee
        ?: fees.find { it.countryName.trim().equals(receiverCountry.trim(), ignoreCase = true) }?.inboundFee
        ?: 0.05

/**
 * Sends a transfer from the user's office: the sender's place is filled from the office when one is
 * assigned. The fee comes from the transfer fees; the receiver collects [MoneyTransfer.amount] with
 * the pickup code shown on the next screen.
 */
@Composable
fun SendTransferScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val locations by LocalAgencyRepository.current.locations.collectAsStateWithLifecycle()
    val profile by repository.userProfile.collectAsStateWithLifecycle()
    val fees by repository.transferFees.collectAsStateWithLifecycle()
    // Access and office are both null when the user's email has no assigned office. The access's
    // location id then becomes the sender location id.
    val (access, agency) = currentAgency(profile.email)

    var senderName by remember { mutableStateOf("") }
    var senderPhone by remember { mutableStateOf("") }
    var senderCity by remember { mutableStateOf("") }
    var senderCountry by remember { mutableStateOf("") }
    var receiverName by remember { mutableStateOf("") }
    var receiverPhone by remember { mutableStateOf("") }
    var receiverCity by remember { mutableStateOf("") }
    var receiverCountry by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs when the office first appears or changes, and overwrites whatever sender city and
    // country were typed. It never clears them when the office becomes null.
    LaunchedEffect(agency) {
        if (agency != null) { senderCity = agency.city; senderCountry = agency.country }
    }

    // A comma is read as the decimal point, so "12,5" gives 12.5. Text that still fails to parse,
    // such as "1,234.5" becoming "1.234.5", counts as 0.0, which the submit check rejects.
    val amount = amountText.replace(',', '.').toDoubleOrNull() ?: 0.0
    // The outbound fee of the sender country wins. With no row for it, the receiver country's
    // inbound fee is used, and with neither the fraction is 0.05.
    val feePercentage = transferFeePercentage(fees, senderCountry, receiverCountry)
    // The fee is charged on top of the amount to pick up. The sender pays the total, and the
    // receiver gets the amount.
    val feeAmount = MoneyMath.percentage(amount, feePercentage)
    val totalPaid = MoneyMath.add(amount, feeAmount)

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.nav_title_send_transfer)) }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            TransferField("Sender name", senderName) { senderName = it }
            TransferField("Sender phone", senderPhone, KeyboardType.Phone) { senderPhone = it }
            TransferField("Sender city", senderCity) { senderCity = it }
            TransferField("Sender country", senderCountry) { senderCountry = it }
            TransferField("Receiver name", receiverName) { receiverName = it }
            TransferField("Receiver phone", receiverPhone, KeyboardType.Phone) { receiverPhone = it }
            TransferField("Receiver city", receiverCity) { receiverCity = it }
            TransferField("Receiver country", receiverCountry) { receiverCountry = it }
            TransferField("Amount to pick up", amountText, KeyboardType.Decimal) { amountText = it }
            // Shows the fraction as a percentage, so the summary updates as the amount or the
            // countries change.
            Text("Fee ${MoneyTransferNumberFormatter.percentFromFraction(feePercentage)}: ${MoneyTransferNumberFormatter.money(feeAmount)} · Total to pay: ${MoneyTransferNumberFormatter.money(totalPaid)}")
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // On a valid form, builds a PENDING transfer with id "TXN-" plus the current
            // milliseconds and a random six-digit pickup code from 100000 to 999999. The receiver
            // office is found by matching city and country, ignoring case, and the date stamp
            // comes from the sender's city and country.
            Button(onClick = {
                error = when {
                    // Phones are left out of the blank check because the phone check below covers
                    // them.
                    listOf(senderName, senderCity, senderCountry, receiverName, receiverCity, receiverCountry).any { it.isBlank() } -> "Please fill in every field."
                    !MoneyTransferParityRules.isValidPhone(senderPhone) || !MoneyTransferParityRules.isValidPhone(receiverPhone) -> "Please enter valid phone numbers."
                    // Rejects both zero and text that could not be parsed, since parsing falls
                    // back to 0.0.
                    amount <= 0.0 -> "Please enter an amount above zero."
                    else -> null
                }
                if (error != null) return@Button
                val stamp = MoneyTransferAgencyClock.now(senderCity, senderCountry)
                val transfer = MoneyTransfer(
                    transactionId = "TXN-${System.currentTimeMillis()}",
                    pickupCode = (100000..999999).random().toString(),
                    senderName = senderName.trim(),
                    senderLocationId = access?.locationId,
                    senderCountry = senderCountry.trim(),
                    senderCity = senderCity.trim(),
                    receiverName = receiverName.trim(),
                    receiverLocationId = locations.find { it.city.equals(receiverCity.trim(), true) && it.country.equals(receiverCountry.trim(), true) }?.id,
                    receiverCountry = receiverCountry.trim(),
                    receiverCity = receiverCity.trim(),
                    amount = MoneyMath.round(amount),
                    initiationDate = stamp.date,
                    status = TransferStatus.PENDING,
                    feePercentage = feePercentage,
                    feeAmount = feeAmount,
                    totalPaid = totalPaid,
                    initiationDateTime = stamp.dateTime,
                    senderPhone = senderPhone.trim(),
                    receiverPhone = receiverPhone.trim(),
                    initiatedByName = profile.fullName.ifBlank { profile.email },
                    initiatedByBadge = profile.badgeNumber,
                    initiatedByEmail = profile.email
                )
                repository.createMoneyTransfer(transfer)
                navController.navigate(Screen.TransferConfirmation.createRoute(transfer.transactionId)) {
                    // Removes the send form from the back stack, so going back from the
                    // confirmation does not return to the filled form.
                    popUpTo(Screen.SendTransfer.route) { inclusive = true }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.nav_title_send_transfer)) }
        }
    }
}

/**
 * A full-width single-line field whose keyboard type is chosen per use, such as number, phone or
 * decimal.
 */
@Composable
internal fun TransferField(label: String, value: String, keyboard: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboard))
