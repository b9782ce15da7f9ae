/*
 * Builds the payroll screen from three repository flows (employees, payroll payments and the user
 * profile) and filters payments down to one month key in MM-yyyy form. That key is either today's
 * month or one picked in a date picker, and changing it reruns the month's payroll fetch.
 * Per-employee totals colour each card. Two nullable selections open either a details dialog
 * listing that month's payments or a payment dialog whose amount, advance flag and signature go to
 * SignaturePaymentSaver. NetworkImage supplies the avatars through an in-memory cache.
 */
package com.melnovo.rs.operations.payroll

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.MoneyMath
import com.melnovo.rs.R
import com.melnovo.rs.UserAccount
import com.melnovo.rs.shipments.fetchEmployees
import com.melnovo.rs.shipments.fetchMonthlyPayroll
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The picture at url (memory cache first); nothing is drawn until it has loaded. */
@Composable
fun NetworkImage(url: String, modifier: Modifier) {
    // Keyed on url, so a new url starts from its own cache entry instead of the previous bitmap.
    val bitmap = remember(url) { mutableStateOf(PayrollImageCache.get(url)) }
    LaunchedEffect(url) {
        // Fetched only when the cache had nothing; the download and decode run on the IO
        // dispatcher.
        if (bitmap.value == null) withContext(Dispatchers.IO) {
            // Any exception yields null, and decodeStream also returns null for data it cannot
            // decode; in both cases nothing is cached and nothing is drawn.
            try { URL(url).openStream().use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
        }?.let { PayrollImageCache.put(url, it); bitmap.value = it }
    }
    // Until a bitmap exists, an empty Box with the same modifier holds the slot, so size, clip and
    // background still show.
    bitmap.value?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Fit) } ?: Box(modifier)
}

/**
 * The staff and what each was paid in a month (this month, or the month of a picked day): details
 * with every payment, and a payment or advance signed on the screen.
 */
@Composable
fun PayrollDashboardScreen(navController: NavController) {
    val context = LocalContext.current
    val repository = LocalShippingRepository.current
    val scope = rememberCoroutineScope()
    // collectAsState here, and the State object itself goes to SignaturePaymentSaver, which can
    // then read the profile at save time.
    val currentUserState = repository.userProfile.collectAsState()
    val employees by repository.employees.collectAsStateWithLifecycle()
    val payments by repository.payrollPayments.collectAsStateWithLifecycle()
    val accentGold = Color(0xFFB29758)
    val accentPaleGreen = Color(0xFF98FB98)
    val accentOrange = Color(0xFFFFA500)
    val cardSurface = Color(0xFF161925)
    // Formats in the device time zone, unlike the picker's formatter below.
    val monthFormat = remember { SimpleDateFormat("MM-yyyy", Locale.US) }
    // Either "Month" or "Custom"; the chip keys below must match these strings, and only "Custom"
    // makes customMonth count.
    val selectedFilterKey = remember { mutableStateOf("Month") }
    val showDatePicker = remember { mutableStateOf(false) }
    // Starts at the current month, so switching to Custom before picking a date shows the same
    // month.
    val customMonth = remember { mutableStateOf(monthFormat.format(Date())) }
    val selectedEmployeeForDetails = remember { mutableStateOf<UserAccount?>(null) }
    val selectedEmployeeForPayment = remember { mutableStateOf<UserAccount?>(null) }
    // Month mode reads the current date on every recomposition rather than storing it.
    val currentMonthYear = if (selectedFilterKey.value == "Custom") customMonth.value else monthFormat.format(Date())
    LaunchedEffect(Unit) { fetchEmployees(repository) }
    // Keyed on the month key, so each change of month fetches that month's payroll; payments for
    // other months may remain in the flow and are filtered out on the next line.
    LaunchedEffect(currentMonthYear) { fetchMonthlyPayroll(repository, currentMonthYear) }
    val monthPayments = payments.filter { it.monthYear == currentMonthYear }

    Column(Modifier.fillMaxSize().background(Color.Black).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back), tint = Color.White) }
            Text(stringResource(R.string.nav_title_payroll), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label lambda invokes the value FilterLabelText returns; both it and
            // SelectFilterAction receive the shared filter state.
            listOf("Month" to R.string.filter_this_month, "Custom" to R.string.filter_custom_date).forEach { (key, resId) ->
                FilterChip(selected = selectedFilterKey.value == key, onClick = SelectFilterAction(key, selectedFilterKey, showDatePicker),
                    label = { FilterLabelText(key, customMonth.value, resId, selectedFilterKey)() }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = accentGold))
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // No item key, so rows are tracked by position.
            items(employees) { employee ->
                val paid = MoneyMath.sum(monthPayments.filter { it.employeeId == employee.id }.map { it.amount })
                Card(onClick = SelectEmployeeForDetails(employee, selectedEmployeeForDetails), modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cardSurface)) {
                    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        NetworkImage(employee.profilePictureUrl, Modifier.size(40.dp).clip(CircleShape).background(Color.DarkGray))
                        Column(Modifier.weight(1f)) {
                            Text(employee.fullName, color = Color.White, fontWeight = FontWeight.Bold)
                            // Green when paid is at or above salary, orange otherwise; for
                            // example, a salary of 1000 with 600 paid shows orange, and a further
                            // 400 turns it green.
                            Text(stringResource(R.string.payroll_paid_format, paid.toString(), employee.salary.toString()), color = if (paid >= employee.salary) accentPaleGreen else accentOrange, fontSize = 12.sp)
                        }
                        TextButton(onClick = SelectEmployeeForPayment(employee, selectedEmployeeForPayment)) { Text(stringResource(R.string.payroll_pay), color = accentGold) }
                    }
                }
            }
        }
    }

    // Shown while an employee is selected for details; every way out clears the selection, which
    // closes the dialog.
    selectedEmployeeForDetails.value?.let { employee ->
        AlertDialog(
            onDismissRequest = { selectedEmployeeForDetails.value = null },
            title = { Text(employee.fullName) },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only this employee's payments in the month on view.
                    items(monthPayments.filter { it.employeeId == employee.id }) { pay ->
                        Card(colors = CardDefaults.cardColors(containerColor = cardSurface)) { with(PaymentCardContent(pay, accentOrange, accentPaleGreen)) { Content() } }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { selectedEmployeeForDetails.value = null }) { Text(stringResource(R.string.close)) } }
        )
    }

    selectedEmployeeForPayment.value?.let { employee ->
        val amountStr = remember(employee) { mutableStateOf("") }
        val isAdvance = remember(employee) { mutableStateOf(false) }
        val isProcessing = remember(employee) { mutableStateOf(false) }
        val signatureState = remember(employee) { SignatureState() }
        // Resolved here because the click handler and the saver cannot call stringResource.
        val msgPaymentSaved = stringResource(R.string.payroll_payment_saved)
        val msgInvalidAmount = stringResource(R.string.payroll_invalid_amount)
        AlertDialog(
            onDismissRequest = { selectedEmployeeForPayment.value = null },
            title = { Text(employee.fullName) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(amountStr.value, { amountStr.value = it }, label = { Text(stringResource(R.string.amount_caps)) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(isAdvance.value, { isAdvance.value = it })
                        Text(stringResource(R.string.advance_payment))
                    }
                    val signatureLabel = stringResource(R.string.my_signature)
                    Text(signatureLabel, fontSize = 12.sp)
                    // pointerInput is keyed on the signature state, so the drag handler restarts
                    // only when that object changes; the Canvas draws the finished paths plus the
                    // one in progress.
                    Canvas(Modifier.fillMaxWidth().height(150.dp).background(Color.White).semantics { contentDescription = signatureLabel }
                        .pointerInput(signatureState, SignatureDragHandler(signatureState))) {
                        (signatureState.paths + signatureState.currentPath).forEach { drawPath(it, Color.Black, style = Stroke(5f)) }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = !isProcessing.value, onClick = {
                    val amount = amountStr.value.toDoubleOrNull()
                    if (amount == null || amount <= 0) Toast.makeText(context, msgInvalidAmount, Toast.LENGTH_SHORT).show()
                    else scope.launch(Dispatchers.Main) { // it ends in a toast after IO work
                        // Reached only for an amount that parses and is above zero; "0", "-5" or
                        // "abc" stop at the toast instead. The saver receives currentMonthYear as
                        // it is on view, which may be a picked month, plus the processing, profile
                        // and selection holders rather than their values.
                        SignaturePaymentSaver(signatureState, context, employee, amount, isAdvance.value, currentMonthYear, repository, msgPaymentSaved,
                            isProcessing, currentUserState, selectedEmployeeForPayment).save()
                    }
                }) { Text(stringResource(R.string.btn_save)) }
            },
            dismissButton = { TextButton(onClick = { selectedEmployeeForPayment.value = null }) { Text(stringResource(R.string.cancel)) } }
        )
    }

    if (showDatePicker.value) {
        // Created inside this branch, so each opening starts a fresh picker with no date selected.
        val pickerState = rememberDatePickerState()
        // DatePicker reports the picked day as UTC midnight in millis, so formatting in UTC keeps
        // the month; in a device zone west of UTC, the first of a month would format as the
        // previous month. With no day picked, the month stays as it was and the dialog just
        // closes.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { customMonth.value = SimpleDateFormat("MM-yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it)) }
                    showDatePicker.value = false
                }) { Text(stringResource(R.string.btn_save)) }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text(stringResource(R.string.cancel)) } }
        ) { DatePicker(pickerState) }
    }
}
