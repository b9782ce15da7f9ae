package com.melnovo.rs.operations.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.MoneyMath
import com.melnovo.rs.R
import com.melnovo.rs.shipments.fetchDailySales
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Today's sales of the signed-in user: the totals (all, cash, mobile) and each sale with its items. */
@Composable
fun PosDailyReportScreen(navController: NavController) {
    val repository = LocalShippingRepository.current
    val user by repository.userProfile.collectAsStateWithLifecycle()
    val sales by repository.posSales.collectAsStateWithLifecycle()
    val accentGold = Color(0xFFB29758)
    val accentPaleGreen = Color(0xFF98FB98)
    val accentOrange = Color(0xFFFFA500)
    val formatPrice: (Double) -> String = { String.format(Locale.US, "%.2f", it) }
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val dayFormat = remember { SimpleDateFormat("yyyyMMdd", Locale.US) }
    val selectedImageUri = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(user.dbId, user.email) { fetchDailySales(repository, user.dbId.ifBlank { user.email }) }
    val today = dayFormat.format(Date())
    val todaySales = sales.filter { dayFormat.format(it.date) == today }
    fun sumOf(method: PosPaymentMethod?) = MoneyMath.sum(todaySales.filter { method == null || it.paymentMethod == method }.map { it.totalAmount })

    Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.pos_tab_daily), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFF161925))) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.pos_total_sales_formatted, formatPrice(sumOf(null))), color = accentPaleGreen, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("${stringResource(R.string.cash)}: ${formatPrice(sumOf(PosPaymentMethod.CASH))}", color = Color.White)
                Text("${stringResource(R.string.mobile)}: ${formatPrice(sumOf(PosPaymentMethod.MOBILE_MONEY))}", color = Color.White)
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(todaySales) { sale ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFF161925))) {
                    PosSaleCardContent(sale, timeFormat, accentGold, accentPaleGreen, accentOrange, formatPrice, selectedImageUri)
                }
            }
        }
    }
    PosImagePreview(selectedImageUri) { PosLostItemsScreenLambdas.closeIcon() }
}

/** The picture a sale or item row was tapped for, large, until closed. */
@Composable
internal fun PosImagePreview(selectedImageUri: MutableState<String?>, closeIcon: @Composable () -> Unit) {
    val uri = selectedImageUri.value?.takeIf { it.isNotBlank() } ?: return
    Dialog(onDismissRequest = { selectedImageUri.value = null }) {
        Box(Modifier.fillMaxWidth().background(Color.Black)) {
            PosAsyncImageLoader(uri, Modifier.fillMaxWidth().aspectRatio(1f))
            IconButton(onClick = { selectedImageUri.value = null }, modifier = Modifier.align(Alignment.TopEnd)) { closeIcon() }
        }
    }
}
