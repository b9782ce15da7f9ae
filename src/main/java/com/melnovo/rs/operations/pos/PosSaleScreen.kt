/*
 * Shows a point-of-sale screen: it gathers the items for sale, keeps a cart, and saves a sale or a
 * new manual item through the shipping repository. The sale list is rebuilt on each composition
 * from the repository's customer shipments and manual items, while the cart and the open dialogs
 * live in state that is remembered on the screen. Grid and list cells, the scan dialog and a
 * manually added item all put items in the cart through addToCart. Checkout turns the cart into
 * one PosSaleTransaction for the chosen payment method and then empties it. The manual item dialog
 * keeps its own form and photo state and hands saving off to a coroutine.
 */
package com.melnovo.rs.operations.pos

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.melnovo.rs.MoneyMath
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.R
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Adds one of item to the cart: a sold-out item or one whose stock is all in the cart is refused
 * with a toast; an item already in the cart (same original id, or same name) gets one more.
 */
fun addToCart(context: Context, itemSoldMsg: String, msgCannotAddMore: String, msgAdded: String, cartItems: MutableState<List<PosSaleItem>>, item: PosSaleItem) {
    // Because && binds tighter than ||, an entry matches when it has the same non-null
    // originalItemId or when it has the same name. Two different items that share a name therefore
    // fall onto one cart line.
    val inCart = cartItems.value.firstOrNull { it.originalItemId == item.originalItemId && it.originalItemId != null || it.name == item.name }
    val msg = when {
        // The sold and stock checks come first, so an item marked sold is refused even when it is
        // already in the cart.
        item.isSold || item.stock <= 0 -> itemSoldMsg
        // The limit is the stock of the item being added. For example, with stock 3 and 3 already
        // in the cart, the item is refused; with 2 in the cart, it is allowed and becomes 3.
        inCart != null && inCart.quantity >= item.stock -> msgCannotAddMore
        // A new list is assigned, and only the entry that is the same instance as the match is
        // copied with quantity + 1. Compose reacts to the assignment; changing the list in place
        // would not trigger recomposition.
        inCart != null -> msgAdded.also { cartItems.value = cartItems.value.map { if (it === inCart) it.copy(quantity = it.quantity + 1) else it } }
        else -> msgAdded.also { cartItems.value = cartItems.value + item }
    }
    // A toast is shown in every case, so the message chosen above is the only feedback the user
    // gets.
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/**
 * The items for sale (the manual items and the items of shipments sent to the POS, neither sold
 * nor lost) as a grid or a list, the cart and its checkout, and a manual item with a photo. A scan
 * (openScanner) asks for a barcode and adds the matching item.
 */
@Composable
fun PosSaleScreen(navController: NavController, shipmentId: String, openScanner: Boolean, onScanComplete: () -> Unit) {
    // The repository comes from a composition local, so this screen must sit under a provider of
    // LocalShippingRepository.
    val context = LocalContext.current
    val repository = LocalShippingRepository.current
    val user by repository.userProfile.collectAsStateWithLifecycle()
    val customers by repository.customers.collectAsStateWithLifecycle()
    val manualItems by repository.manualPosItems.collectAsStateWithLifecycle()
    val headerBlue = Color(0xFF0E0E66)
    val cardSurface = Color(0xFF161925)
    val accentGold = Color(0xFFB29758)
    // Formatting uses Locale.US, so the decimal separator is always a dot whatever the device
    // locale: 3.5 becomes "3.50".
    val formatPrice: (Double) -> String = { String.format(Locale.US, "%.2f", it) }
    // These strings are resolved here during composition because addToCart and the click handlers
    // run outside composition and cannot call stringResource.
    val itemSoldMsg = stringResource(R.string.pos_item_sold)
    val msgCannotAddMore = stringResource(R.string.pos_cannot_add_more)
    val msgAdded = stringResource(R.string.pos_added_to_cart)

    // Only shipments marked sentToPos contribute items, and items that are sold or lost are
    // dropped. Manual items are kept when they are not lost and have stock above 0. Each manual
    // item is copied with quantity 1, so adding it to the cart adds one unit.
    val posItems = customers.flatMap { it.shipments }.filter { it.sentToPos }.flatMap { s -> s.items }
        .filter { !it.isSold && !it.isLostStolen }
        .map { it.toPosSaleItem() } +
        manualItems.filter { !it.isLostStolen && it.stock > 0 }.map { it.copy(quantity = 1) }
    // The remembered states survive recomposition but are lost when the screen leaves composition,
    // so an unfinished cart is not kept.
    val cartItems = remember { mutableStateOf<List<PosSaleItem>>(emptyList()) }
    // A non-null value here opens the detail dialog further down, and setting it back to null
    // closes that dialog.
    val selectedDetailedItem = remember { mutableStateOf<PosSaleItem?>(null) }
    val isGrid = remember { mutableStateOf(true) }
    val showCheckout = remember { mutableStateOf(false) }
    val showAddManualDialog = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().background(headerBlue).padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.pos_tab_new_sale), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { isGrid.value = !isGrid.value }) {
                Icon(if (isGrid.value) Icons.Default.ViewList else Icons.Default.GridView, stringResource(R.string.pos_toggle_view_desc), tint = accentGold)
            }
            IconButton(onClick = { showAddManualDialog.value = true }) { Icon(Icons.Default.PostAdd, stringResource(R.string.pos_manual_item), tint = accentGold) }
        }
        // The empty message is shown above the grid or list, which still takes the remaining
        // height.
        if (posItems.isEmpty()) Text(stringResource(R.string.pos_no_items), color = Color.Gray, modifier = Modifier.padding(16.dp))
        if (isGrid.value) {
            LazyVerticalGrid(GridCells.Fixed(2), Modifier.weight(1f).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // PosSaleGridItem is called with the shared cart and detail states, and the lambda
                // it returns is invoked with this grid item scope and the cell index.
                items(posItems.size) { PosSaleGridItem(posItems, context, itemSoldMsg, msgCannotAddMore, msgAdded, headerBlue, cardSurface, accentGold, formatPrice, cartItems, selectedDetailedItem)(this, it) }
            }
        } else {
            LazyColumn(Modifier.weight(1f).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This is the same pattern as the grid, through PosSaleListItem, inside the
                // LazyColumn item scope.
                items(posItems.size) { PosSaleListItem(posItems, context, itemSoldMsg, msgCannotAddMore, msgAdded, headerBlue, cardSurface, accentGold, formatPrice, cartItems, selectedDetailedItem)(this, it) }
            }
        }
        Row(Modifier.fillMaxWidth().background(cardSurface).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The count adds up the quantities, not the cart lines: two lines with quantities 2
            // and 1 show 3. The amount is MoneyMath.sum over each line's total.
            Text(stringResource(R.string.pos_cart_format, cartItems.value.sumOf { it.quantity }, formatPrice(total(cartItems.value))), color = Color.White, modifier = Modifier.weight(1f))
            // The Clear and Checkout buttons are disabled on an empty cart, so checkout never
            // saves a sale with no items.
            TextButton(onClick = { cartItems.value = emptyList() }, enabled = cartItems.value.isNotEmpty()) { Text(stringResource(R.string.clear)) }
            Button(onClick = { showCheckout.value = true }, enabled = cartItems.value.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = accentGold)) {
                Text(stringResource(R.string.pos_checkout), color = Color.Black)
            }
        }
    }

    selectedDetailedItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { selectedDetailedItem.value = null },
            title = { Text(item.name) },
            text = {
                Column {
                    Text(stringResource(R.string.currency_format, formatPrice(item.price)))
                    // The reference line is shown only when shipmentId is not blank, and the
                    // barcode only when it is neither null nor blank.
                    if (item.shipmentId.isNotBlank()) Text(stringResource(R.string.ref_format, item.shipmentId))
                    item.barcode?.takeIf { it.isNotBlank() }?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(onClick = { repository.reportItemLost(item.originalItemId ?: item.id); selectedDetailedItem.value = null }) {
                    ButtonContent(Icons.Default.ReportProblem, stringResource(R.string.pos_report_lost), Color.Red)
                }
            },
            dismissButton = { TextButton(onClick = { selectedDetailedItem.value = null }) { Text(stringResource(R.string.close)) } }
        )
    }

    if (showCheckout.value) {
        // The message is resolved here in composition because the Toast in the click handler
        // cannot call stringResource.
        val msgSaleSaved = stringResource(R.string.pos_sale_saved)
        AlertDialog(
            onDismissRequest = { showCheckout.value = false },
            title = { Text(stringResource(R.string.pos_checkout)) },
            text = { Text(stringResource(R.string.currency_format, formatPrice(total(cartItems.value)))) },
            confirmButton = {
                Row {
                    // One button is shown per PosPaymentMethod entry. Every method other than CASH
                    // is labelled "mobile".
                    PosPaymentMethod.entries.forEach { method ->
                        TextButton(onClick = {
                            repository.savePosSale(PosSaleTransaction(shipmentId = shipmentId, employeeId = user.dbId.ifBlank { user.email }, paymentMethod = method, totalAmount = total(cartItems.value), items = cartItems.value))
                            cartItems.value = emptyList()
                            showCheckout.value = false
                            Toast.makeText(context, msgSaleSaved, Toast.LENGTH_SHORT).show()
                        }) { Text(stringResource(if (method == PosPaymentMethod.CASH) R.string.cash else R.string.mobile)) }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { showCheckout.value = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }

    // The cart state is passed down so that the manual dialog's "add to cart" path can put the new
    // item in the cart.
    if (showAddManualDialog.value) PosManualItemDialog(showAddManualDialog, cartItems, itemSoldMsg, msgCannotAddMore, msgAdded)

    // The barcode state is remembered inside this branch, so it is forgotten when openScanner
    // turns false and the next scan starts with an empty field.
    if (openScanner) {
        // The trimmed barcode must equal an item's barcode exactly, and only items currently in
        // posItems are searched. onScanComplete is called after a match and after a miss alike.
        val barcode = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = onScanComplete,
            title = { Text(stringResource(R.string.pos_scan_pay)) },
            text = { OutlinedTextField(barcode.value, { barcode.value = it }, label = { Text(stringResource(R.string.barcode_caps)) }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    val item = posItems.firstOrNull { it.barcode == barcode.value.trim() }
                    if (item != null) addToCart(context, itemSoldMsg, msgCannotAddMore, msgAdded, cartItems, item) else Toast.makeText(context, context.getString(R.string.no_results_found, barcode.value), Toast.LENGTH_SHORT).show()
                    onScanComplete()
                }) { Text(stringResource(R.string.pos_add_to_cart)) }
            },
            dismissButton = { TextButton(onClick = onScanComplete) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/** A shipment item as the POS sells it: its id is also the original id that a sale and a loss report refer to. */
internal fun QuoteItem.toPosSaleItem() = PosSaleItem(id, id, name, customDetail ?: "", if (salePrice > 0) salePrice else presetPrice, stock = quantity, barcode = barcode,
    imageUri = imageUri, shipmentId = shipmentId, shipperName = customerName, isLostStolen = isLostStolen, reportedLostBy = reportedLostBy, reportedLostDate = reportedLostDate)

/**
 * Each line's total is added through MoneyMath.sum, which keeps money addition in one place.
 */
private fun total(items: List<PosSaleItem>) = MoneyMath.sum(items.map { it.total })

/** Name, price, quantity and a photo for an item that is not in any shipment; saved for sale, or saved and put in the cart. */
@Composable
private fun PosManualItemDialog(show: MutableState<Boolean>, cartItems: MutableState<List<PosSaleItem>>, itemSoldMsg: String, msgCannotAddMore: String, msgAdded: String) {
    val context = LocalContext.current
    val repository = LocalShippingRepository.current
    // This scope belongs to the dialog's composition, so the photo and save coroutines are
    // cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val newName = remember { mutableStateOf("") }
    val newPriceStr = remember { mutableStateOf("") }
    val newQtyStr = remember { mutableStateOf("1") }
    // An empty string means no photo; the thumbnail at the bottom is shown only when this is not
    // blank.
    val capturedImageUri = remember { mutableStateOf("") }
    // While this is true, the photo button stays disabled. It is set when the camera launches and
    // cleared here when no bitmap comes back; otherwise it is passed on to optimizeCapturedImage.
    val showCamera = remember { mutableStateOf(false) }
    val isProcessingManual = remember { mutableStateOf(false) }
    val msgOptimizing = stringResource(R.string.processing_image)
    val msgImgFailed = stringResource(R.string.pos_photo_failed)
    val msgInvalid = stringResource(R.string.pos_invalid_manual_item)
    val msgSaveSync = stringResource(R.string.pos_manual_saved)
    val msgSaveCartSync = stringResource(R.string.pos_manual_saved_cart)
    // The camera app hands back a small picture; it is written to a file and optimized like a capture.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap == null) { showCamera.value = false; Toast.makeText(context, msgImgFailed, Toast.LENGTH_SHORT).show(); return@rememberLauncherForActivityResult }
        // The millisecond timestamp in the name gives each capture its own file in the app cache.
        val file = File(context.cacheDir, "pos_photo_${System.currentTimeMillis()}.jpg")
        // The JPEG is written at quality 90, and use closes the stream even if compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        scope.launch { optimizeCapturedImage(context, msgOptimizing, Uri.fromFile(file).toString(), capturedImageUri, showCamera) }
    }
    // Saving is refused with a toast unless the name is not blank and the price parses to a number
    // above 0. For example, "0", "-2" and "abc" are all refused. The quantity text is not checked
    // here.
    fun save(toCart: Boolean) {
        val price = newPriceStr.value.toDoubleOrNull()
        if (newName.value.isBlank() || price == null || price <= 0) { Toast.makeText(context, msgInvalid, Toast.LENGTH_SHORT).show(); return }
        // This disables both save buttons. save never clears the flag or closes the dialog itself;
        // it hands both states to the two save functions.
        isProcessingManual.value = true
        val id = UUID.randomUUID().toString()
        // The barcode is twelve random decimal digits, leading zeros included, such as
        // "048215739960".
        val barcode = (1..12).joinToString("") { (0..9).random().toString() }
        // The work is launched on the main dispatcher because it ends with toasts and state
        // changes.
        scope.launch(Dispatchers.Main) { // it ends in a toast after IO work
            if (toCart) saveManualCartItem(id, price, barcode, context, msgSaveCartSync, newName, capturedImageUri, newQtyStr, repository, itemSoldMsg, msgCannotAddMore, msgAdded, cartItems, show, isProcessingManual)
            else saveManualPosItem(id, price, barcode, context, msgSaveSync, newName, capturedImageUri, newQtyStr, repository, show, isProcessingManual)
        }
    }
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(stringResource(R.string.pos_manual_item)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(newName.value, { newName.value = it }, label = { Text(stringResource(R.string.pos_item_name)) }, singleLine = true)
                OutlinedTextField(newPriceStr.value, { newPriceStr.value = it }, label = { Text(stringResource(R.string.pos_item_price)) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                // The number keyboard is only an input hint, so any text can still reach
                // newQtyStr.
                OutlinedTextField(newQtyStr.value, { newQtyStr.value = it }, label = { Text(stringResource(R.string.qty_caps)) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // TakePicturePreview takes no input, hence null. The flag is set before
                    // launch, so a second tap cannot open another camera.
                    TextButton(onClick = { showCamera.value = true; camera.launch(null) }, enabled = !showCamera.value) {
                        ButtonContent(Icons.Default.AddAPhoto, stringResource(R.string.pos_take_photo), Color.Gray)
                    }
                    if (capturedImageUri.value.isNotBlank()) PosAsyncImageLoader(capturedImageUri.value, Modifier.size(48.dp))
                }
            }
        },
        confirmButton = {
            Row {
                TextButton(onClick = { save(false) }, enabled = !isProcessingManual.value) { Text(stringResource(R.string.btn_save)) }
                TextButton(onClick = { save(true) }, enabled = !isProcessingManual.value) { Text(stringResource(R.string.pos_add_to_cart)) }
            }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.cancel)) } }
    )
}
