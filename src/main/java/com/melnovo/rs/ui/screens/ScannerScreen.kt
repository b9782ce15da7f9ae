/*
 * Gets a barcode value in one of two ways and opens ScanDetail with it: the user types it into a
 * field, or takes a photo in a camera dialog that decodeBarcode then reads with ZXing.
 * ScanDetailScreen searches every item of every shipment of every customer for that code, shows
 * where the item belongs, and loads the item's photo on the IO dispatcher when ImageCache has
 * none. Tapping the photo opens a full-screen viewer. A pointer-input handler writes that viewer's
 * scale and offset, and the close button resets them.
 */
package com.melnovo.rs.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.melnovo.rs.LocalShippingRepository
import com.melnovo.rs.R
import com.melnovo.rs.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.CameraCaptureCallback
import unnamed.CameraCaptureDialog
import unnamed.ImageCache

/** Reads a barcode from a photo (taken or picked) or as typed, and opens what it belongs to. */
@Composable
fun ScannerScreen(navController: NavController) {
    val context = LocalContext.current
    val code = remember { mutableStateOf("") }
    val showCamera = remember { mutableStateOf(false) }
    // The string is resolved here, during composition, because the capture callback below runs
    // outside a composable and cannot call stringResource.
    val noBarcode = stringResource(R.string.no_barcode_found)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_title_scan)) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back)) } }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { showCamera.value = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.take_photo)) }
            OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.barcode_caps)) }, singleLine = true)
            // The code is trimmed before it goes into the route, so stray spaces do not defeat the
            // exact match in ScanDetailScreen. The button stays disabled while the field is empty
            // or holds only whitespace.
            Button(onClick = { navController.navigate(Screen.ScanDetail.createRoute(code.value.trim())) }, Modifier.fillMaxWidth(), enabled = code.value.isNotBlank()) {
                Text(stringResource(R.string.details))
            }
        }
    }
    // The dialog is composed only while showCamera is true. A capture error shows a toast with the
    // exception's message, or with empty text when the exception has none. Both a captured image
    // and a dismissal close the dialog.
    if (showCamera.value) CameraCaptureDialog(
        callback = { file, onCaptured, cameraState, isFlashOn ->
            CameraCaptureCallback(file, onCaptured, cameraState, isFlashOn) { e ->
                Toast.makeText(context, context.getString(R.string.toast_capture_failed, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        },
        onImageCaptured = { uri ->
            showCamera.value = false
            val text = decodeBarcode(context, uri)
            if (text == null) Toast.makeText(context, noBarcode, Toast.LENGTH_SHORT).show()
            else navController.navigate(Screen.ScanDetail.createRoute(text))
        },
        onDismiss = { showCamera.value = false }
    )
}

/** The barcode in the image at [uri], or null when there is none. */
fun decodeBarcode(context: Context, uri: Uri): String? = try {
    // use closes the stream even when decoding throws. decodeStream returns null for data it
    // cannot decode, and then reading the bitmap's size below throws, which the catch turns into
    // null.
    val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    // getPixels fills packed ARGB ints row by row with a stride equal to the width, the layout
    // RGBLuminanceSource expects. A 1000 by 800 photo needs an array of 800,000 ints.
    val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    // HybridBinarizer turns luminance into black and white using local thresholds.
    // MultiFormatReader tries the formats it supports and throws when none matches.
    MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
} catch (e: Exception) {
    // A URI that cannot be opened, an image that cannot be decoded and a photo with no barcode all
    // give the same null, which the caller shows as the no-barcode toast.
    null
}

/** The item with this barcode: name, shipment, customer and photo (tap for full screen, pinch to zoom). */
@Composable
fun ScanDetailScreen(navController: NavController, code: String) {
    val repository = LocalShippingRepository.current
    val customers by repository.customers.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Customers are flattened into (customer, shipment, item) triples, and the first triple whose
    // item barcode or id equals the code exactly is taken, so a code that differs in letter case
    // finds nothing. The search is not remembered, so it runs again on each recomposition.
    val match = customers.flatMap { c -> c.shipments.flatMap { s -> s.items.map { Triple(c, s, it) } } }.find { it.third.barcode == code || it.third.id == code }
    // A blank image URI counts as no image, so no load is attempted for it.
    val imageUri = match?.third?.imageUri?.takeIf { it.isNotBlank() }
    // The state is keyed on imageUri, so a different item starts fresh. When ImageCache.get
    // returns a bitmap, it is shown at once and the load below is skipped.
    val bitmap = remember(imageUri) { mutableStateOf<Bitmap?>(imageUri?.let { ImageCache.get(it) }) }
    val isLoading = remember(imageUri) { mutableStateOf(false) }
    val fullScreen = remember { mutableStateOf(false) }
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // The effect runs again only when imageUri changes. loadScanImage runs on the IO dispatcher
    // and receives the bitmap and isLoading states to fill in.
    LaunchedEffect(imageUri) {
        if (imageUri != null && bitmap.value == null) { isLoading.value = true; withContext(Dispatchers.IO) { loadScanImage(imageUri, context, bitmap, isLoading) } }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(code) },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back)) } }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // return@Column leaves only the Column's content lambda, so the top bar and the
            // full-screen branch still compose for an unknown code.
            if (match == null) {
                Text(stringResource(R.string.unknown_item))
                return@Column
            }
            val (customer, shipment, item) = match
            Text(item.name, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.shipment_id_format, shipment.id))
            Text("${customer.name} → ${shipment.receiverName}")
            // The photo appears only once the bitmap state holds a value. Tapping it sets
            // fullScreen.
            bitmap.value?.let { Image(it.asImageBitmap(), item.name, Modifier.fillMaxWidth().height(240.dp).clickable { fullScreen.value = true }) }
            Button(onClick = { navController.navigate(Screen.ShipmentDetail.createRoute(shipment.id)) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.nav_title_shipment_detail)) }
        }
    }
    // The viewer is composed after the Scaffold, so it is drawn over it. If there is no bitmap,
    // nothing is shown even when fullScreen is true.
    if (fullScreen.value) bitmap.value?.let {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The pointer handler only writes scale and offset, and graphicsLayer applies them, so
            // zooming and panning change drawing only and cause no new layout. The key Unit keeps
            // one handler for as long as the image stays composed.
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize()
                .pointerInput(Unit) { with(FullScreenImageViewerPointerInput(scale, offset)) { invoke() } }
                .graphicsLayer(scaleX = scale.value, scaleY = scale.value, translationX = offset.value.x, translationY = offset.value.y))
            // Closing resets scale and offset, which are otherwise remembered, so the next opening
            // starts unzoomed and centred.
            IconButton(onClick = { fullScreen.value = false; scale.value = 1f; offset.value = Offset.Zero }) { Icon(Icons.Default.ArrowBack, stringResource(R.string.close)) }
        }
    }
}
