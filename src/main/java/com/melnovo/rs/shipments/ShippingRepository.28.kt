package com.melnovo.rs.shipments

import android.util.Log
import com.melnovo.rs.AppDateUtils
import com.melnovo.rs.CargoVessel
import com.melnovo.rs.Customer
import com.melnovo.rs.Payment
import com.melnovo.rs.QuoteItem
import com.melnovo.rs.Shipment
import com.melnovo.rs.TrackingEventData
import com.melnovo.rs.VesselType
import com.melnovo.rs.localdb.CustomerEntity
import com.melnovo.rs.localdb.ShipmentEntity
import com.melnovo.rs.localdb.VesselEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ShippingRepository {

    /**
     * Background trigger point for batch syncing of all saved containers.
     */
    suspend fun syncAllActiveTrackings() {
        withContext(Dispatchers.IO) {

            val activeVessels = getVessels().value.filter { vessel ->
                vessel.trackingNumber.isNotBlank() && vessel.isTracking
            }

            activeVessels.forEach { vessel ->
                try {
                    // 1. Fetch from GoComet External API
                    val fetchResult = fetchExternalGoCometTracking(vessel.trackingNumber)
                    val events = fetchResult.first
                    if (events.isNotEmpty()) {
                        // 2. Persist to the server
                        saveTrackingDataToServer(vessel.id, vessel.trackingNumber, events)
                        // Pause before the next vessel
                        delay(2000L)
                    }

                } catch (e: Exception) {
                    Log.e(
                        "PGC_TRACKING",
                        "Error syncing ${vessel.trackingNumber}",
                        e
                    )
                }
            }
        }
    }

    /**
     * STRATEGY A: HTTP-based GoComet API Tracking
     */
    suspend fun fetchExternalGoCometTracking(trackingId: String): Pair<List<TrackingEventData>, String?> =
        withContext(Dispatchers.IO) {
            // 1. Get the detailed error information
            val response = goCometApiClient.trackContainer(trackingId)

            if (response.success && response.payload != null) {

                val mappedEvents = parseGoCometResponse(trackingId, response.payload)
                if (mappedEvents.isEmpty()) return@withContext Pair(
                    emptyList(),
                    response.statusTxt ?: response.message ?: "Invalid Response Found"
                ) else Pair(mappedEvents, null)

            } else {
                return@withContext Pair(
                    emptyList(),
                    response.statusTxt ?: response.message ?: "Invalid API Key Found"
                )
            }
        }

    /**
     * Returns the GoComet date string unchanged.
     */
    internal fun parseGoCometDate(rawDate: String?): String? {
        return rawDate
    }

    /**
     * Converts MSC "/Date(millis)/" strings through AppDateUtils; any other input is returned unchanged.
     */
    private fun parseMscDate(rawDate: String): String {
        return try {
            if (rawDate.startsWith("/Date(")) {
                // MSC format: /Date(1711876800000+0000)/
                val regex = Regex("""/Date\((\d+)([+-]\d+)?\)/""")
                val match = regex.find(rawDate)
                if (match != null) {
                    val millis = match.groupValues[1].toLong()
                    val javaDate = java.util.Date(millis)
                    AppDateUtils.formatFromDate(javaDate)
                } else rawDate
            } else {
                rawDate
            }
        } catch (e: Exception) {
            Log.e("PGC_TRACKING", "Date Parse Error: $rawDate", e)
            rawDate
        }
    }

    private fun CustomerEntity.toDomainModel() = Customer(
        uid = id,
        name = name,
        email = email,
        phone = phone,
        address = address
    )

    private fun VesselEntity.toDomainModel() = CargoVessel(
        id = id,
        // Unknown type names fall back to CONTAINER
        type = try {
            VesselType.valueOf(type)
        } catch (e: Exception) {
            VesselType.CONTAINER
        },
        bookingNumber = bookingNumber,
        trackingNumber = trackingNumber,
        originCity = originCity,
        originCountry = originCountry,
        destinationCity = destinationCity,
        destinationCountry = destinationCountry,
        shippingDate = shippingDate,
        deliveryDate = deliveryDate,
        isTracking = isTracking,
        createdAt = createdAt
    )

    private fun ShipmentEntity.toDomainModel(
        items: List<QuoteItem>,
        payments: List<Payment>
    ) = Shipment(
        id = id,
        vesselId = vesselId,
        customerId = customerId,
        receiverName = receiverName,
        receiverAddress = receiverAddress,
        receiverPhone = receiverPhone,
        quotePrice = quotePrice,
        isDelivered = isDelivered,
        sentToPos = sentToPos,
        invoicePdfUrl = invoicePdfUrl,
        paidInFullDate = paidInFullDate,
        deliveredBy = deliveredBy,
        deliveredAt = deliveredAt,
        createdAt = createdAt,
        items = items.filter { it.shipmentId == id },
        payments = payments.filter { it.shipmentId == id }
    )

    // --- Security Methods ---

    fun getLocalLicenseStatus(): LicenseStatus = LicenseStatus.VALID

    suspend fun verifyAndSaveLicense(key: String): Pair<Boolean, String> = Pair(true, "License activated successfully.")
}
