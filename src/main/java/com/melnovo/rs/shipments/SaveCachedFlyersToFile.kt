/*
 * Writes the flyer list as a JSON array to cached_flyers.json in the app's private files
 * directory, replacing the previous contents on each call, and an empty list writes an empty
 * array. Any failure is only logged, so callers get no signal that the cache was not updated.
 */
package com.melnovo.rs.shipments

import android.util.Log
import com.melnovo.rs.flyer.FlyerData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShippingRepository.saveCachedFlyersToFile(flyers: List<FlyerData>) {
        withContext(Dispatchers.IO) {
            try {
                val jsonArr = org.json.JSONArray()
                flyers.forEach { f ->
                    val obj = org.json.JSONObject()
                    obj.put("id", f.id)
                    obj.put("origin_country_code", f.originCountryCode)
                    obj.put("destination_country_code", f.destinationCountryCode)
                    obj.put("flyer_date", f.date)
                    obj.put("cargo_rate", f.cargoRate)
                    obj.put("air_rate", f.airRate)
                    obj.put("other_info", f.otherInfo)
                    obj.put("call_to_action", f.callToAction)
                    obj.put("language", f.language)
                    obj.put("template_id", f.templateId)
                    // createdAt is stored as its toString text, so whatever reads this file must
                    // parse that text form.
                    obj.put("created_at", f.createdAt.toString())
                    jsonArr.put(obj)
                }
                val file = java.io.File(context.filesDir, "cached_flyers.json")
                file.writeText(jsonArr.toString())
            } catch (e: Exception) {
                Log.e("PGC_DEBUG", "Failed to save flyers cache", e)
            }
        }
    }
