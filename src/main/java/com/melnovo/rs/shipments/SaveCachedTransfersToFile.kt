/*
 * Serializes money transfers into a JSON array written to cached_transfers.json in the app's files
 * directory, replacing what was there. Each transfer becomes one object holding sender and
 * receiver details, amount and fee figures, the initiating agent, and pickup details, in list
 * order. Building and writing share one try block, so any exception is caught and nothing is
 * rethrown.
 */
package com.melnovo.rs.shipments

import com.melnovo.rs.MoneyTransfer

suspend fun saveCachedTransfersToFile(transfers: List<MoneyTransfer>, repository: ShippingRepository) {
    try {
        val jsonArray = org.json.JSONArray()
        transfers.forEach { transfer ->
            val obj = org.json.JSONObject().apply {
                put("transaction_id", transfer.transactionId)
                put("pickup_code", transfer.pickupCode)
                put("sender_name", transfer.senderName)
                put("sender_phone", transfer.senderPhone)
                put("sender_location_id", transfer.senderLocationId)
                put("sender_country", transfer.senderCountry)
                put("sender_city", transfer.senderCity)
                put("receiver_name", transfer.receiverName)
                put("receiver_phone", transfer.receiverPhone)
                put("receiver_location_id", transfer.receiverLocationId)
                put("receiver_country", transfer.receiverCountry)
                put("receiver_city", transfer.receiverCity)
                put("amount", transfer.amount)
                put("initiation_date", transfer.initiationDate)
                // Status is stored by its enum constant name.
                put("status", transfer.status.name)
                // This and the other nullable fields below (ID and signature URLs, pickup
                // datetime, pickup location id) are stored as empty strings, so each object
                // carries these keys.
                put("pickup_date", transfer.pickupDate ?: "")
                put("id_verification_url", transfer.idVerificationUrl ?: "")
                put("signature_url", transfer.signatureUrl ?: "")
                // The fee percentage, fee amount and total paid are copied as they are; no figure
                // is recomputed here.
                put("fee_percentage", transfer.feePercentage)
                put("fee_amount", transfer.feeAmount)
                put("total_paid", transfer.totalPaid)
                put("initiation_datetime", transfer.initiationDateTime)
                put("initiated_by_name", transfer.initiatedByName)
                put("initiated_by_email", transfer.initiatedByEmail)
                put("initiated_by_badge", transfer.initiatedByBadge)
                put("pickup_datetime", transfer.pickupDateTime ?: "")
                put("processed_by", transfer.processedBy)
                put("pickup_agent_name", transfer.pickupAgentName)
                put("pickup_agent_email", transfer.pickupAgentEmail)
                put("pickup_agent_badge", transfer.pickupAgentBadge)
                put("pickup_location_id", transfer.pickupLocationId ?: "")
                put("pickup_city", transfer.pickupCity)
                put("pickup_country", transfer.pickupCountry)
            }
            jsonArray.put(obj)
        }
        val file = java.io.File(repository.context.filesDir, "cached_transfers.json")
        // An empty list writes "[]".
        file.writeText(jsonArray.toString())
    } catch (e: Exception) {
        // Silently fail
    }
}
