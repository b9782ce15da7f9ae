/*
 * Caches point-of-sale manual items as a JSON array in cached_manual_items.json and replaces the
 * whole file on every call. Errors are logged and swallowed.
 */
package com.melnovo.rs.shipments

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShippingRepository.saveCachedManualItemsToFile(items: List<com.melnovo.rs.operations.pos.PosSaleItem>) {
        withContext(Dispatchers.IO) {
            try {
                val jsonArr = org.json.JSONArray()
                items.forEach { item ->
                    val obj = org.json.JSONObject()
                    obj.put("id", item.id)
                    obj.put("name", item.name)
                    obj.put("price", item.price)
                    // The item's stock count is written under the quantity key, the same key name
                    // the quote-item cache uses.
                    obj.put("quantity", item.stock)
                    obj.put("barcode", item.barcode)
                    obj.put("image_uri", item.imageUri ?: "")
                    obj.put("is_lost_stolen", if(item.isLostStolen) 1 else 0)
                    // A missing reporter or date falls back to an empty string, and the lost flag
                    // above is stored as 1 or 0.
                    obj.put("reported_lost_by", item.reportedLostBy ?: "")
                    obj.put("reported_lost_date", item.reportedLostDate ?: "")
                    jsonArr.put(obj)
                }
                val file = java.io.File(context.filesDir, "cached_manual_items.json")
                file.writeText(jsonArr.toString())
            } catch (e: Exception) {
                Log.e("PGC_DEBUG", "Failed to cache manual items", e)
            }
        }
    }
