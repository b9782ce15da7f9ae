package com.melnovo.rs.shipments

import android.content.Context
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.Customer
import com.melnovo.rs.MoneyTransfer
import com.melnovo.rs.Payment
import com.melnovo.rs.PresetPrice
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.Shipment
import com.melnovo.rs.TransferStatus
import com.melnovo.rs.VesselType
import com.melnovo.rs.flyer.FlyerData
import com.melnovo.rs.localdb.CustomerEntity
import com.melnovo.rs.localdb.PgcDao
import com.melnovo.rs.localdb.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ShippingRepository(
    private val context: Context,
    private val dao: PgcDao
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later launch; IO
     * suits the DAO and network calls run here.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // shipmentId -> set of scanned item barcodes
    private val _scannedItemsMap = MutableStateFlow<Map<String, Set<String>>>(emptyMap())

    private fun parseFlyers(jsonArray: JSONArray?): List<FlyerData> {
        val list = mutableListOf<FlyerData>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                // A non-object element throws here and aborts the whole list, unlike missing
                // fields, which fall back to defaults.
                val j = jsonArray.getJSONObject(i)
                val id = j.optString("id")
                val originCountryCode = j.optString("origin_country_code")
                val destinationCountryCode = j.optString("destination_country_code")
                val flyerDate = j.optString("flyer_date")
                val cargoRate = j.optString("cargo_rate")
                val airRate = j.optString("air_rate")
                val otherInfo = j.optString("other_info")
                val callToAction = j.optString("call_to_action")
                // Flyers without a language or template fall back to "EN" and template 1.
                val language = j.optString("language", "EN")
                val templateId = j.optInt("template_id", 1)
                val createdAtStr = j.optString("created_at")
                // "created_at" must be epoch milliseconds as a numeric string. A missing or
                // non-numeric value becomes the parse time, so it differs on each reload.
                val createdAt = createdAtStr.toLongOrNull() ?: System.currentTimeMillis()
                list.add(
                    FlyerData(
                        id, originCountryCode, destinationCountryCode, flyerDate, cargoRate, airRate,
                        otherInfo, callToAction, language, templateId, createdAt
                    )
                )
            }
        }
        return list
    }

    private fun parseVessels(jsonArray: JSONArray?): List<CargoVessel> {
        val list = mutableListOf<CargoVessel>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                // Case-insensitive match: "airplane" or "Airplane" gives AIRPLANE, and any other
                // value, including a missing key, gives CONTAINER.
                val type = if (j.optString("type", "CONTAINER").equals("AIRPLANE", true)) VesselType.AIRPLANE else VesselType.CONTAINER
                val id = j.optString("id")
                val bookingNumber = j.optString("booking_number")
                val trackingNumber = j.optString("tracking_number", "")
                val originCity = j.optString("origin_city")
                val originCountry = j.optString("origin_country")
                val destinationCity = j.optString("destination_city")
                val destinationCountry = j.optString("destination_country")
                val shippingDate = j.optString("shipping_date")
                // org.json's optString returns the text "null" for a JSON null, so both that and
                // an empty string become a Kotlin null.
                val deliveryDate = j.optString("delivery_date").takeIf { it.isNotEmpty() && it != "null" }
                // Tracking is on when the key is absent; only the value 1 counts as true.
                val isTracking = j.optInt("is_tracking", 1) == 1
                val createdAt = j.optString("created_at", "")
                list.add(
                    CargoVessel(
                        id, type, bookingNumber, trackingNumber, originCity, originCountry,
                        destinationCity, destinationCountry, shippingDate, deliveryDate, isTracking, createdAt
                    )
                )
            }
        }
        return list
    }

    // Also merges each shipment's "scanned_items" list into the scanned items map.
    private fun parseShipments(jsonArray: JSONArray?): List<Shipment> {
        val list = mutableListOf<Shipment>()
        // Starts from the current map, so shipments missing from this array, or sent with blank
        // "scanned_items", keep their earlier scanned sets instead of being cleared.
        val tempScannedItemsMap = _scannedItemsMap.value.toMutableMap()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                val id = j.optString("id")
                val scannedStr = j.optString("scanned_items", "")
                if (scannedStr.isNotBlank()) {
                    // Replaces this shipment's set outright. Pieces are not trimmed and duplicates
                    // collapse: "A1,B2,A1" gives {"A1","B2"}, "A1, B2" gives {"A1"," B2"}, and
                    // "A1,,B2" adds an empty string.
                    tempScannedItemsMap[id] = scannedStr.split(",").toSet()
                }
                val vesselId = j.optString("vessel_id")
                val customerId = j.optString("customer_id")
                val receiverName = j.optString("receiver_name")
                val receiverAddress = j.optString("receiver_address")
                val receiverPhone = j.optString("receiver_phone")
                val quotePrice = j.optDouble("quote_price", 0.0)
                // Flags arrive as integers; only 1 counts as true, and a missing key is false.
                val isDelivered = j.optInt("is_delivered", 0) == 1
                val sentToPOS = j.optInt("sent_to_pos", 0) == 1
                val invoicePdfUrl = j.optString("invoice_pdf_url")
                // Same "null"-text filtering as the vessel delivery date.
                val paidInFullDateStr = j.optString("paid_in_full_date").takeIf { it.isNotEmpty() && it != "null" }
                val deliveredBy = j.optString("delivered_by", "")
                val deliveredAt = j.optString("delivered_at", "")
                val createdAt = j.optString("created_at", "")
                list.add(
                    Shipment(
                        id = id,
                        vesselId = vesselId,
                        customerId = customerId,
                        receiverName = receiverName,
                        receiverAddress = receiverAddress,
                        receiverPhone = receiverPhone,
                        quotePrice = quotePrice,
                        isDelivered = isDelivered,
                        invoicePdfUrl = invoicePdfUrl,
                        paidInFullDate = paidInFullDateStr,
                        deliveredBy = deliveredBy,
                        deliveredAt = deliveredAt,
                        createdAt = createdAt,
                        sentToPOS = sentToPOS
                    )
                )
            }
        }
        // Published once after the loop, so collectors see one update per parse. If getJSONObject
        // throws partway through, the map is left unchanged.
        _scannedItemsMap.value = tempScannedItemsMap
        return list
    }

    private fun parseItems(jsonArray: JSONArray?): List<QuoteItem> {
        val list = mutableListOf<QuoteItem>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                val id = j.optString("id")
                val shipmentId = j.optString("shipment_id")
                val name = j.optString("name")
                val presetPrice = j.optDouble("preset_price", 0.0)
                // A missing quantity counts as one item, not zero.
                val quantity = j.optInt("quantity", 1)
                val customDetail = j.optString("custom_detail")
                val salePrice = j.optDouble("sale_price", 0.0)
                val barcode = j.optString("barcode")
                val imageUri = j.optString("image_uri")
                val isLostStolen = j.optInt("is_lost_stolen", 0) == 1
                val isSold = j.optInt("is_sold", 0) == 1
                val reportedLostBy = j.optString("reported_lost_by", "")
                val reportedLostDate = j.optString("reported_lost_date", "")
                list.add(
                    QuoteItem(
                        id = id,
                        shipmentId = shipmentId,
                        salePrice = salePrice,
                        name = name,
                        presetPrice = presetPrice,
                        quantity = quantity,
                        customDetail = customDetail,
                        barcode = barcode,
                        imageUri = imageUri,
                        isSold = isSold,
                        reportedLostBy = reportedLostBy,
                        isLostStolen = isLostStolen,
                        reportedLostDate = reportedLostDate
                    )
                )
            }
        }
        return list
    }

    private fun parsePayments(jsonArray: JSONArray?): List<Payment> {
        val list = mutableListOf<Payment>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                val transactionId = j.optString("transaction_id")
                val shipmentId = j.optString("shipment_id")
                val amount = j.optDouble("amount", 0.0)
                val paymentDate = j.optString("payment_date")
                val recordedBy = j.optString("recorded_by")
                list.add(Payment(transactionId, shipmentId, amount, paymentDate, recordedBy))
            }
        }
        return list
    }

    private fun parseTransfers(jsonArray: JSONArray?): List<MoneyTransfer> {
        val list = mutableListOf<MoneyTransfer>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                val statusStr = j.optString("status", "PENDING")
                // valueOf is case-sensitive, so "pending" or an unknown status falls back to
                // PENDING rather than failing the whole list.
                val status = try { TransferStatus.valueOf(statusStr) } catch (e: Exception) { TransferStatus.PENDING }
                val transactionId = j.optString("transaction_id")
                val pickupCode = j.optString("pickup_code")
                val senderName = j.optString("sender_name")
                val senderPhone = j.optString("sender_phone", "")
                val senderLocationId = j.optString("sender_location_id")
                val senderCountry = j.optString("sender_country")
                val senderCity = j.optString("sender_city")
                val receiverName = j.optString("receiver_name")
                val receiverPhone = j.optString("receiver_phone", "")
                val receiverLocationId = j.optString("receiver_location_id")
                val receiverCountry = j.optString("receiver_country")
                val receiverCity = j.optString("receiver_city")
                val amount = j.optDouble("amount", 0.0)
                val initiationDate = j.optString("initiation_date")
                // Blank or missing values become null; unlike the shipment dates, the literal text
                // "null" is kept.
                val pickupDate = j.optString("pickup_date").takeIf { it.isNotBlank() }
                val idVerificationUrl = j.optString("id_verification_url").takeIf { it.isNotBlank() }
                val signatureUrl = j.optString("signature_url").takeIf { it.isNotBlank() }
                // 0.05 is used only when the key is absent. feeAmount and totalPaid default to 0.0
                // on their own and are not computed from the percentage here.
                val feePercentage = j.optDouble("fee_percentage", 0.05)
                val feeAmount = j.optDouble("fee_amount", 0.0)
                val totalPaid = j.optDouble("total_paid", 0.0)
                val initiationDatetime = j.optString("initiation_datetime", "")
                val initiatedByName = j.optString("initiated_by_name", "")
                val initiatedByEmail = j.optString("initiated_by_email", "")
                val initiatedByBadge = j.optString("initiated_by_badge", "")
                val pickupDatetime = j.optString("pickup_datetime", "").takeIf { it.isNotBlank() }
                val processedBy = j.optString("processed_by", "")

                val pickupAgentName = j.optString("pickup_agent_name", "")
                val pickupAgentEmail = j.optString("pickup_agent_email", "")
                val pickupAgentBadge = j.optString("pickup_agent_badge", "")

                val pickupLocationId = j.optString("pickup_location_id", "").takeIf { it.isNotBlank() }
                val pickupCity = j.optString("pickup_city", "")
                val pickupCountry = j.optString("pickup_country", "")

                list.add(
                    MoneyTransfer(
                        transactionId, pickupCode, senderName, senderLocationId, senderCountry, senderCity,
                        receiverName, receiverLocationId, receiverCountry, receiverCity, amount, initiationDate,
                        status, pickupDate, idVerificationUrl, signatureUrl, feePercentage, feeAmount, totalPaid,
                        initiationDatetime, pickupDatetime, processedBy, pickupLocationId, pickupCity, pickupCountry,
                        senderPhone, receiverPhone, initiatedByName, initiatedByBadge, initiatedByEmail,
                        pickupAgentName, pickupAgentBadge, pickupAgentEmail
                    )
                )
            }
        }
        return list
    }

    private fun parsePrices(jsonArray: JSONArray?): List<PresetPrice> {
        val list = mutableListOf<PresetPrice>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val j = jsonArray.getJSONObject(i)
                // A missing id becomes 0, so several such rows share the same id.
                list.add(PresetPrice(id = j.optInt("id"), item = j.optString("item"), price = j.optDouble("price", 0.0)))
            }
        }
        return list
    }

    // Saves the customer locally, queues a sync action for it, then posts it right away.
    fun createCustomer(customer: Customer) {
        // Built on the caller's thread, and the same JSON serves both the queued action and the
        // immediate post.
        val customerJson = JSONObject()
        customerJson.put("id", customer.id)
        customerJson.put("name", customer.name)
        customerJson.put("email", customer.email)
        customerJson.put("phone", customer.phone)
        customerJson.put("address", customer.address)

        // Returns to the caller at once; failures inside this coroutine never reach the caller.
        repositoryScope.launch {
            val entity = CustomerEntity(customer.id, customer.name, customer.email, customer.phone, customer.address)
            // The local row and the queued action are stored before the direct post, so the action
            // is already recorded even if the post fails or the process stops mid-request.
            dao.insertCustomer(entity)
            val pendingSyncAction = buildPendingSyncAction("save_customer", customerJson.toString())
            dao.insertSyncAction(pendingSyncAction)
            SyncWorker.enqueue(context)
            sendPostRequest("save_customer", customerJson)
        }
    }

}
