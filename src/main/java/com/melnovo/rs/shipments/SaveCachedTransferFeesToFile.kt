/*
 * Stores transfer fees as a JSON array in cached_transfer_fees.json under the app's files
 * directory, one object per country holding its inbound and outbound fee.
 */
package com.melnovo.rs.shipments

import com.melnovo.rs.TransferFee

suspend fun saveCachedTransferFeesToFile(fees: List<TransferFee>, repository: ShippingRepository) {
    try {
        val jsonArray = org.json.JSONArray()
        fees.forEach { fee ->
            val obj = org.json.JSONObject().apply {
                put("id", fee.id)
                put("country_name", fee.countryName)
                put("inbound_fee", fee.inboundFee)
                put("outbound_fee", fee.outboundFee)
            }
            jsonArray.put(obj)
        }
        val file = java.io.File(repository.context.filesDir, "cached_transfer_fees.json")
        // Overwrites the file in full; an exception here or while building is caught and ignored.
        file.writeText(jsonArray.toString())
    } catch (e: Exception) {
    }
}
