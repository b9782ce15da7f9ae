/*
 * Serializes quote items to cached_items.json in the app's files directory on the IO dispatcher.
 * It overwrites the file on each call and only logs failures.
 */
package com.melnovo.rs.shipments

import android.util.Log
import com.melnovo.rs.QuoteItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShippingRepository.saveCachedItemsToFile(items: List<QuoteItem>) {
        withContext(Dispatchers.IO) {
            try {
                val jsonArr = org.json.JSONArray()
                items.forEach { item ->
                    val obj = org.json.JSONObject()
                    obj.put("id", item.id)
                    obj.put("shipment_id", item.shipmentId)
                    obj.put("name", item.name)
                    obj.put("preset_price", item.presetPrice)
                    obj.put("sale_price", item.salePrice)
                    obj.put("quantity", item.quantity)
                    // Nullable text fields become empty strings, because org.json's put would
                    // otherwise drop a key whose value is null.
                    obj.put("custom_detail", item.customDetail ?: "")

                    obj.put("barcode", item.barcode ?: "")
                    obj.put("image_uri", item.imageUri ?: "")

                    // The lost or stolen flag is stored as 1 or 0 rather than as a JSON boolean,
                    // so true becomes 1.
                    obj.put("is_lost_stolen", if(item.isLostStolen) 1 else 0)
                    // Unlike the fields above, the reporter and date are put as they are, with no
                    // empty-string default.
                    obj.put("reported_lost_by", item.reportedLostBy)
                    obj.put("reported_lost_date", item.reportedLostDate)
                    jsonArr.put(obj)
                }
                val file = java.io.File(context.filesDir, "cached_items.json")
                file.writeText(jsonArr.toString())
            } catch (e: Exception) {
                Log.e("PGC_DEBUG", "Failed to save items cache", e)
            }
        }
    }
