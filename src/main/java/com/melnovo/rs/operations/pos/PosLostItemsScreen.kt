package com.melnovo.rs.operations.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R

/** Items reported lost or stolen (shipment items and manual items), each with a button that recovers it to the store. */
@Composable
fun PosLostItemsScreen(navController: NavController) {
    val context = LocalContext.current
    val repository = LocalShippingRepository.current
    val customers by repository.customers.collectAsStateWithLifecycle()
    val manualItems by repository.manualPosItems.collectAsStateWithLifecycle()
    val selectedImageUri = remember { mutableStateOf<String?>(null) }
    val lostItems = customers.flatMap { it.shipments }.flatMap { it.items }.filter { it.isLostStolen }.map { it.toPosSaleItem() } +
        manualItems.filter { it.isLostStolen }
    // "2024-05-01 14:30:00" gives ("2024-05-01", "14:30"); without a time part the time is "--:--".
    val formatDate: (String) -> Pair<String, String> = { s -> s.substringBefore(" ").ifBlank { "--" } to s.substringAfter(" ", "").take(5).ifBlank { "--:--" } }

    Column(Modifier.fillMaxSize().background(Color.Black).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { PosLostItemsScreenLambdas.backIcon() }
            PosLostItemsScreenLambdas.title()
        }
        if (lostItems.isEmpty()) Text(stringResource(R.string.pos_no_lost_items), color = Color.Gray)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(lostItems) { item ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFF161925))) {
                    PosLostItemsCardContent(item, formatDate, Color(0xFFB29758), Color(0xFF0E0E66), Color(0xFF98FB98), context, selectedImageUri, repository)
                }
            }
        }
    }
    PosImagePreview(selectedImageUri) { PosLostItemsScreenLambdas.closeIcon() }
}
