/*
 * Saves a list of payments as a JSON array in cached_payments.json under the app's files
 * directory, with one object per payment in list order.
 */
package com.melnovo.rs.shipments

import com.melnovo.rs.Payment
import org.json.JSONArray
import org.json.JSONObject

suspend fun saveCachedPaymentsToFile(payments: List<Payment>, repository: ShippingRepository) {
    // Any exception from building the JSON or writing the file is caught, and the function returns
    // normally.
    try {
        val jsonArray = JSONArray()
        for (payment in payments) {
            val jsonObject = JSONObject().apply {
                put("transaction_id", payment.transactionId)
                put("shipment_id", payment.shipmentId)
                put("amount", payment.amount)
                put("payment_date", payment.date)
                put("recorded_by", payment.recordedBy)
            }
            jsonArray.put(jsonObject)
        }
        val file = java.io.File(repository.context.filesDir, "cached_payments.json")
        // writeText replaces the whole file, so only this list remains; an empty list writes "[]".
        file.writeText(jsonArray.toString())
    } catch (e: Exception) {
        // Silent fail
    }
}
