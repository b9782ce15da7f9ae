/*
 * Serializes the preset prices into one JSON payload, saves it as a pending "save_preset_prices"
 * sync action, schedules the sync worker, then also posts the payload directly.
 */
package com.melnovo.rs.shipments

import android.util.Log
import com.melnovo.rs.PresetPrice
import com.melnovo.rs.localdb.SyncWorker
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ShippingRepository.updatePresetPrices(prices: List<PresetPrice>) {
    try {
        val data = JSONObject().apply {
            put("prices", JSONArray().apply {
                prices.forEach { p ->
                    put(JSONObject().apply {
                        put("item", p.item)
                        put("price", p.price)
                        // Entries whose id is 0 are sent without an "id" key, and any other id is
                        // included.
                        if (p.id != 0) put("id", p.id)
                    })
                }
            })
        }
        val action = buildPendingSyncAction("save_preset_prices", data.toString())
        dao.insertSyncAction(action)
        SyncWorker.enqueue(context)
        // The post's return value is ignored, and any exception in this block is logged and not
        // rethrown, so the caller never sees a failure.
        sendPostRequest("save_preset_prices", data)
    } catch (e: Exception) { Log.e("PGC_SETTINGS", "Failed to queue prices to server", e) }
}
