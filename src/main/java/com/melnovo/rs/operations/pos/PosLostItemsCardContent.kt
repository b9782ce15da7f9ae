/*
 * Draws one lost-item card inside a column. It has a header row with the reported-lost date and
 * time and the shipment reference, then a divider, then a row with a thumbnail, the item text and
 * a recover button. Tapping the thumbnail writes the item's image URI into the caller's
 * selectedImageUri state, so the caller can react, for example by showing a larger view. The
 * recover button calls repo.recoverLostItem on the IO dispatcher and then shows the result as a
 * Toast on the main dispatcher. Colours, the date formatter, the context and the repository are
 * all passed in by the caller.
 */
package com.melnovo.rs.operations.pos

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melnovo.rs.R
import com.melnovo.rs.shipments.ShippingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// --- Interactive Lost Item Card ---

@Composable 
internal fun ColumnScope.PosLostItemsCardContent(
    item: PosSaleItem, 
    formatDate: (String) -> Pair<String, String>, 
    accentGold: Color, 
    headerBlue: Color, 
    accentPaleGreen: Color, 
    context: Context, 
    selectedImageUri: MutableState<String?>, 
    repo: ShippingRepository
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top, 
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // formatDate turns the raw reportedLostDate into a date and a time string, and the
                // pair is destructured in that order.
                val (dateStr, timeStr) = formatDate(item.reportedLostDate)
                Text(text = dateStr, color = accentGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The string "--:--" is treated as "no time known", so the spacer and the time
                // text are skipped and the date stands alone.
                if (timeStr != "--:--") {
                    Spacer(Modifier.width(6.dp))
                    Text(text = timeStr, color = Color.LightGray, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
            // A blank or empty shipmentId falls back to the n_a string resource, so the reference
            // text is never left empty.
            val shipmentRef = item.shipmentId.ifBlank { stringResource(R.string.n_a) }
            Text(
                text = stringResource(R.string.ref_format, shipmentRef),
                color = Color.Gray, fontSize = 11.sp, textAlign = TextAlign.End, maxLines = 1
            )
        }
        Divider(modifier = Modifier.padding(vertical = 8.dp), thickness = 1.dp, color = Color.White.copy(0.05f))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 2.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // The click handler is remembered per item, so a new lambda is built only when a
            // different item is shown. A null imageUri leaves selectedImageUri unchanged. The
            // trailing Unit makes the lambda type () -> Unit, as clickable expects.
            val onImageClick = remember(item) { { item.imageUri?.let { selectedImageUri.value = it }; Unit } }
            Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(Color.Black).clickable(onClick = onImageClick), contentAlignment = Alignment.TopStart) {
                // The image loader runs only for a URI that is not null and not blank; otherwise a
                // warning icon is centred on the black background.
                if (!item.imageUri.isNullOrBlank()) { 
                    PosAsyncImageLoader(imageUri = item.imageUri, modifier = Modifier.fillMaxSize()) 
                } else { 
                    Icon(Icons.Default.Warning, null, modifier = Modifier.align(Alignment.Center).size(20.dp), tint = Color.DarkGray) 
                }
                // This box is the last child, so it is drawn on top and lays a translucent red
                // tint over either the image or the icon.
                Box(modifier = Modifier.fillMaxSize().background(Color.Red.copy(alpha = 0.3f)))
            }
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives this column the width left over after the thumbnail and the button,
            // so long text is cut with an ellipsis instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = item.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(text = item.description, color = Color.LightGray, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank reporter name falls back to the unknown string resource before it is put
                // into the reported-by format.
                val safeReporter = item.reportedLostBy.ifBlank { stringResource(R.string.unknown) }
                Text(text = stringResource(R.string.reported_by_format, safeReporter), color = Color.Red.copy(0.85f), fontSize = 10.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The handler is rebuilt whenever the item, the repository or the context changes, so
            // a click always recovers the item currently shown.
            val onRecoverClick = remember(item, repo, context) {
                {
                    // The recovery call runs on the IO dispatcher, keeping the repository work off
                    // the main thread.
                    CoroutineScope(Dispatchers.IO).launch { 
                        val success = repo.recoverLostItem(item)
                        // A Toast must be shown from the main thread, so the result is handed back
                        // to Dispatchers.Main before either message is shown.
                        withContext(Dispatchers.Main) { 
                            if (success) Toast.makeText(context, "✅ Item Recovered to Store", Toast.LENGTH_SHORT).show() 
                            else Toast.makeText(context, "❌ Failed to recover item", Toast.LENGTH_SHORT).show() 
                        } 
                    }
                    // The lambda returns Unit instead of the Job from launch, so it matches the ()
                    // -> Unit type that Button's onClick expects.
                    Unit
                }
            }
            Button(
                onClick = onRecoverClick, 
                modifier = Modifier.height(32.dp), 
                shape = RoundedCornerShape(6.dp), 
                colors = ButtonDefaults.buttonColors(containerColor = accentPaleGreen), 
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
            ) { 
                // ButtonContent draws the refresh icon and the label, tinted with headerBlue
                // against the pale green button.
                ButtonContent(
                    icon = Icons.Default.Refresh, 
                    text = "RECOVERED ITEM", 
                    tintColor = headerBlue
                ) 
            }
        }
    }
}
