package com.melnovo.rs.operations.pos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melnovo.rs.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows the picture at imageUri from the memory cache, else loads it (disk cache, web, file or content URI). */
@Composable
fun PosAsyncImageLoader(imageUri: String, modifier: Modifier) {
    val context = LocalContext.current
    val bitmap = remember(imageUri) { mutableStateOf(PosImageMemoryCache.get(imageUri)) }
    val isLoading = remember(imageUri) { mutableStateOf(bitmap.value == null) }
    LaunchedEffect(imageUri) { if (bitmap.value == null) withContext(Dispatchers.IO) { loadPosImage(context, imageUri, bitmap, isLoading) } }
    bitmap.value?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
        ?: Box(modifier)
}

/** An icon followed by a bold label, both in tintColor. */
@Composable
fun ButtonContent(icon: ImageVector, text: String, tintColor: Color) {
    Icon(icon, contentDescription = null, tint = tintColor, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(text, color = tintColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun PosItemThumb(item: PosSaleItem, modifier: Modifier) {
    Box(modifier.clip(RoundedCornerShape(6.dp)).background(Color.Black)) {
        val uri = item.imageUri
        if (!uri.isNullOrBlank()) PosAsyncImageLoader(uri, Modifier.fillMaxSize())
        else Icon(Icons.Default.Inventory2, null, Modifier.align(Alignment.Center).size(24.dp), tint = Color.DarkGray)
    }
}

@Composable
private fun PosItemText(item: PosSaleItem, displayStock: Int, accentGold: Color, formatPrice: (Double) -> String) {
    Text(item.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Text(stringResource(R.string.currency_format, formatPrice(item.price)), color = accentGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.pos_stock_format, displayStock), color = Color.Gray, fontSize = 11.sp)
}

/** A grid cell: picture, name, price and stock left; tapping opens the details, the cart button adds one. */
@Composable
fun PosItemCardGrid(
    item: PosSaleItem,
    displayStock: Int,
    onAddToCart: (PosSaleItem) -> Unit,
    onShowDetails: (PosSaleItem) -> Unit,
    headerBlue: Color,
    cardSurface: Color,
    accentGold: Color,
    formatPrice: (Double) -> String
) {
    Card(Modifier.fillMaxWidth().clickable { onShowDetails(item) }, colors = CardDefaults.cardColors(containerColor = cardSurface)) {
        Column(Modifier.padding(8.dp)) {
            PosItemThumb(item, Modifier.fillMaxWidth().aspectRatio(1.4f))
            PosItemText(item, displayStock, accentGold, formatPrice)
            IconButton(onClick = { onAddToCart(item) }, modifier = Modifier.align(Alignment.End).background(headerBlue, RoundedCornerShape(6.dp))) {
                Icon(Icons.Default.AddShoppingCart, contentDescription = stringResource(R.string.pos_add_to_cart_desc, item.name), tint = accentGold)
            }
        }
    }
}

/** A list row: the same parts as the grid cell, side by side. */
@Composable
fun PosItemCardList(
    item: PosSaleItem,
    displayStock: Int,
    onAddToCart: (PosSaleItem) -> Unit,
    onShowDetails: (PosSaleItem) -> Unit,
    headerBlue: Color,
    cardSurface: Color,
    accentGold: Color,
    formatPrice: (Double) -> String
) {
    Card(Modifier.fillMaxWidth().clickable { onShowDetails(item) }, colors = CardDefaults.cardColors(containerColor = cardSurface)) {
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            PosItemThumb(item, Modifier.size(48.dp))
            Column(Modifier.weight(1f)) { PosItemText(item, displayStock, accentGold, formatPrice) }
            IconButton(onClick = { onAddToCart(item) }, modifier = Modifier.background(headerBlue, RoundedCornerShape(6.dp))) {
                Icon(Icons.Default.AddShoppingCart, contentDescription = stringResource(R.string.pos_add_to_cart_desc, item.name), tint = accentGold)
            }
        }
    }
}
